/*
 * Stand-in for the management server that the app enrols with (the real server can't be had here). HTTPS on
 * loopback with a self-signed certificate made at start. It enrols devices against the accounts and domains of the
 * file it is started with, gives each enrolled device its own DeviceId, keeps a queue of commands per device that its
 * operator adds, hands them out at check-in, records every request and reply, and serves files from a folder (the
 * companion apps at /getremoteapp/ and /getassistapp/ as "<package>.apk"; the enterprise apps at /appapk/?appId= as
 * "<appId>.apk" or "<appId>.xapk": with &checksum=true first where to fetch it and its SHA-256, then the file; a
 * device's app catalogue at /usercatalogueview/<DeviceId>: a page listing them; ringtones at /ringtones/<file>).
 *
 *   java -cp target/classes mdmserver.MdmServer <port> <accounts file> [files folder]
 *
 * Accounts file lines: "account|<user>|<password>|<name>|<email>", "domain|<id>|<type>|<domain name>",
 * "afw|<user>" (the user gets a managed Google Play account on the work app),
 * "push|<mode>" (the push channel told at sign-in: 0/1 Firebase, 2 Pushy without Play services, 3 Pushy) and "okta"
 * (sign-in through Okta is offered: /okta_android_auth/ by the account's e-mail, then the browser's sign-in, whose
 * code the app sends back with Authenticate type 4; oktaSignIn plays that identity provider's page),
 * "google|<client id>" (Google sign-in is offered, for that OAuth client) and "azure|<client id>|<redirect uri>"
 * (Azure AD sign-in is offered, for that application).
 * The remote file manager's events (POST /filemanager/) are kept with the device.
 * Operator (loopback): GET /operator/devices, GET /operator/log, POST /operator/command
 * {"DeviceId":"1","RequestType":"DeviceInfo","CommandData":{}}, POST /operator/request {"User":"alice"} (an
 * enrolment request for a user: its UserId and RequestId, handed to a device by provisioning), POST /operator/message
 * {"Device":"<DeviceId or UDID>","Technician":"Ann","Message":"..."}: an instant message, which the device pages
 * (InstantMessage requestType 1, 50 a page, newest first) and marks read (requestType 2, or readMessages with page 1).
 */
package mdmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MdmServer {
    /** One account of the operator's file. */
    public static class Account {
        public final int userId;
        public final String user, password, name, email;
        public boolean afw;

        Account(int userId, String user, String password, String name, String email) {
            this.userId = userId;
            this.user = user;
            this.password = password;
            this.name = name;
            this.email = email;
        }
    }

    /** A device known by its UDID: signed in (requestId) and, once enrolled, with its DeviceId. */
    public static class Device {
        public final String udid;
        public Account account;
        public int requestId;
        public String deviceId;
        public String afwToken;
        public final Map<String, Object> reported = new LinkedHashMap<>();
        public final Deque<Map<String, Object>> commands = new ArrayDeque<>();
        public final List<Map<String, Object>> replies = new ArrayList<>();
        /** Instant messages, oldest first: technician, technician_id, message, status (1 unread, 2 read), ... */
        public final List<Map<String, Object>> messages = new ArrayList<>();
        /** What the remote file manager sent: {event, session, UDID, data}. */
        public final List<Map<String, Object>> fileEvents = new ArrayList<>();
        /** The data-usage reports it sent (DataReport), in turn. */
        public final List<Map<String, Object>> dataReports = new ArrayList<>();

        Device(String udid) {
            this.udid = udid;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Map<String, Object>> domains = new ArrayList<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** Enrolment requests (sign-ins and the operator's) by RequestId. */
    public final Map<Integer, Account> requests = new LinkedHashMap<>();
    public int pushMode;
    public boolean okta;
    /** The Google OAuth client id, and the Azure AD application id and redirect URI, when those sign-ins are offered. */
    public String googleClientId, azureClientId, azureRedirectUri;
    /** Okta sign-ins under way: the state handed out with its account, and the codes given at sign-in. */
    public final Map<String, Account> oktaStates = new LinkedHashMap<>();
    private final Map<String, String> oktaCodes = new LinkedHashMap<>();
    public final List<String> records = new ArrayList<>();
    private final File files;
    private HttpsServer server;
    private int nextRequestId = 1;
    private int nextDeviceId = 1;
    private int nextMessageId = 1;

    public MdmServer(File accountsFile, File files) throws IOException {
        this.files = files;
        for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|");
            if (f[0].equals("account") && f.length == 5) {
                accounts.put(f[1], new Account(accounts.size() + 1, f[1], f[2], f[3], f[4]));
            } else if (f[0].equals("domain") && f.length == 4) {
                Map<String, Object> domain = new LinkedHashMap<>();
                domain.put("id", Long.parseLong(f[1]));
                domain.put("domain_type", Long.parseLong(f[2]));
                domain.put("domain_name", f[3]);
                domains.add(domain);
            } else if (f[0].equals("afw") && f.length == 2 && accounts.containsKey(f[1])) {
                accounts.get(f[1]).afw = true;
            } else if (f[0].equals("okta")) {
                okta = true;
            } else if (f[0].equals("google") && f.length == 2) {
                googleClientId = f[1];
            } else if (f[0].equals("azure") && f.length == 3) {
                azureClientId = f[1];
                azureRedirectUri = f[2];
            } else if (f[0].equals("push") && f.length == 2) {
                pushMode = Integer.parseInt(f[1]);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        MdmServer server = new MdmServer(new File(args[1]), args.length > 2 ? new File(args[2]) : null);
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("management-server stand-in on https://127.0.0.1:" + port + " (" + server.accounts.size()
                + " accounts, " + server.domains.size() + " domains)");
    }

    /** Starts HTTPS on loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("mdmserver").toFile();
        File store = new File(dir, "server.p12");
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password), "-keypass", new String(password)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object reply;
        synchronized (this) {
            try {
                if (path.startsWith("/operator/")) {
                    reply = operator(path, body);
                } else if (path.equals("/enrollandroid/")) {
                    reply = enroll(json(body), header(exchange, "udid"));
                } else if (path.equals("/okta_android_auth/")) {
                    reply = oktaStart(json(body));
                } else if (path.equals("/filemanager/")) {
                    Map<String, Object> event = json(body);
                    device(event, "").fileEvents.add(event);
                    reply = status("Acknowledge", null);
                } else if (path.equals("/enrollandroidcheckin/")) {
                    reply = checkIn(json(body));
                } else if (path.startsWith("/usercatalogueview/")) {
                    // a device's app catalogue: a page listing the enterprise apps of the files folder
                    StringBuilder page = new StringBuilder("<html><body><h1>App Catalog</h1><ul>");
                    File[] apps = files == null ? null : files.listFiles((dir, name) -> name.endsWith(".apk") || name.endsWith(".xapk"));
                    for (File app : apps == null ? new File[0] : apps) page.append("<li>").append(app.getName()).append("</li>");
                    byte[] bytes = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
                    record("GET " + path, bytes.length + " bytes");
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                    return;
                } else if (path.equals("/appapk/") && query(exchange, "checksum") != null) {
                    reply = appChecksum(exchange);
                    record("GET " + exchange.getRequestURI(), Json.write(reply));
                    byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                    return;
                } else {
                    // the companion apps (remote view, assist) are the files named by their package
                    File file = path.equals("/getremoteapp/") ? named("com.velvivel.hexnoderemote.apk")
                            : path.equals("/getassistapp/") ? named("com.velvivel.hexnodeassist.apk")
                            : path.equals("/appapk/") ? app(query(exchange, "appId"))
                            : path.startsWith("/ringtones/") ? named(path) : file(exchange.getRequestURI().getRawQuery());
                    record(exchange.getRequestMethod() + " " + exchange.getRequestURI(), file == null ? "404" : file.getName());
                    if (file == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, file.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                    exchange.close();
                    return;
                }
            } catch (IllegalArgumentException e) {
                reply = status("Error", 1013);
            }
            if (!path.startsWith("/operator/")) record("POST " + path + " " + body, Json.write(reply));
        }
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void record(String request, String reply) {
        String line = request + "\n  -> " + reply;
        records.add(line);
        System.out.println(line);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String body) {
        Object value = Json.parse(body);
        if (!(value instanceof Map)) throw new IllegalArgumentException("not an object");
        return (Map<String, Object>) value;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static Map<String, Object> status(String status, Integer errorCode) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Status", status);
        if (errorCode != null) reply.put("ErrorCode", errorCode);
        return reply;
    }

    private Device device(Map<String, Object> request, String udidHeader) {
        Object udid = request.get("UDID");
        String key = udid != null && !String.valueOf(udid).isEmpty() ? String.valueOf(udid) : udidHeader;
        return devices.computeIfAbsent(key, Device::new);
    }

    /** The account named in the request with the right password (and a known domain, when one is named), or null. */
    private Account signIn(Map<String, Object> request) {
        Account account = accounts.get(String.valueOf(request.get("UserName")));
        if (account == null || !account.password.equals(String.valueOf(request.get("Password")))) return null;
        Object domainId = request.get("domain_id");
        if (domainId != null && !String.valueOf(domainId).isEmpty()) {
            boolean known = false;
            for (Map<String, Object> domain : domains) known |= String.valueOf(domain.get("id")).equals(String.valueOf(domainId));
            if (!known) return null;
        }
        return account;
    }

    /** A new enrolment request for the user: its UserId and RequestId. */
    public synchronized Map<String, Object> enrolmentRequest(String user) {
        Account account = accounts.get(user);
        if (account == null) throw new IllegalArgumentException("no account " + user);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("UserId", account.userId);
        reply.put("RequestId", nextRequestId);
        requests.put(nextRequestId++, account);
        return reply;
    }

    private Map<String, Object> signedIn(Device device, Account account) {
        device.account = account;
        device.requestId = nextRequestId++;
        requests.put(device.requestId, account);
        Map<String, Object> reply = status("Acknowledge", null);
        reply.put("UserId", account.userId);
        reply.put("RequestId", device.requestId);
        reply.put("UserName", account.name);
        reply.put("Email", account.email);
        reply.put("pushMode", pushMode);
        reply.put("api_key", UUID.nameUUIDFromBytes((account.user + device.requestId).getBytes(StandardCharsets.UTF_8)).toString());
        return reply;
    }

    private Object enroll(Map<String, Object> request, String udidHeader) {
        String type = String.valueOf(request.get("MessageType"));
        Device device = device(request, udidHeader);
        switch (type) {
            case "IsEncryptionSupported": {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("encryptionSupported", false);
                return reply;
            }
            case "AutoEnroll":
            case "Authenticate": {
                if ("4".equals(String.valueOf(request.get("authenticationType")))) {
                    String state = oktaCodes.remove(String.valueOf(request.get("okta_code")));
                    Account account = state != null && state.equals(request.get("okta_state")) ? oktaStates.remove(state) : null;
                    return account == null ? status("Error", 1001) : signedIn(device, account);
                }
                if (!request.containsKey("UserName") || String.valueOf(request.get("UserName")).isEmpty()) {
                    Map<String, Object> reply = status("RequireAuthentication", null);
                    reply.put("hasHexAuth", true);
                    reply.put("hasOktaAuth", okta);
                    reply.put("hasGoogleAuth", googleClientId != null);
                    if (googleClientId != null) reply.put("hexString", googleClientId);
                    reply.put("hasAzureAuth", azureClientId != null);
                    if (azureClientId != null) {
                        reply.put("hexAzureId", azureClientId);
                        reply.put("hexAzureUri", azureRedirectUri);
                    }
                    if (!domains.isEmpty()) reply.put("domain_list", domains);
                    return reply;
                }
                Account account = signIn(request);
                if (account == null) return status("Error", 1001);
                Map<String, Object> reply = signedIn(device, account);
                // an auto-enrolment (QR, zero-touch, Knox) signs in and enrols in one step
                if (type.equals("AutoEnroll")) reply.putAll(enrolled(device, request));
                return reply;
            }
            case "CheckOut":
                // the device leaves management: no DeviceId, no queued commands
                device.reported.put(type, request);
                device.deviceId = null;
                device.commands.clear();
                return status("Acknowledge", null);
            case "Enroll": {
                if (device.account == null) {
                    // a sign-in handed over to this device (provisioning extras): its RequestId and UserId
                    Account account = requests.get(number(request.get("RequestId")));
                    if (account == null || account.userId != number(request.get("UserId"))) return status("Error", 1004);
                    device.account = account;
                    device.requestId = number(request.get("RequestId"));
                }
                return enrolled(device, request);
            }
            case "AfwConfig": {
                // the managed Google Play account of an enrolled device's user: a token to add it with
                device.reported.put(type, request);
                if (device.deviceId == null) return status("Error", 1004);
                if (!device.account.afw) return status("Error", 1011);
                if (device.afwToken == null) device.afwToken = UUID.randomUUID().toString();
                Map<String, Object> reply = status("Acknowledge", null);
                reply.put("token", device.afwToken);
                return reply;
            }
            case "InstantMessage":
                return instantMessage(device, request);
            case "DataReport":
                return dataReport(device, request);
            default:
                // TokenUpdate, AndroidIDUpdate, KioskInfo and the reports: kept with the device.
                device.reported.put(type, request);
                return status("Acknowledge", null);
        }
    }

    /** Okta sign-in by e-mail: the identity provider's page to open in the browser, and the state it will send back. */
    private Map<String, Object> oktaStart(Map<String, Object> request) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (Account account : accounts.values()) {
            if (okta && account.email.equalsIgnoreCase(String.valueOf(request.get("email")))) {
                String state = UUID.randomUUID().toString();
                oktaStates.put(state, account);
                reply.put("status", "200");
                reply.put("url", "https://127.0.0.1:" + server.getAddress().getPort() + "/okta_login/?state=" + state);
                reply.put("ServerState", state);
                return reply;
            }
        }
        reply.put("status", "400");
        reply.put("error", "No Okta user " + request.get("email"));
        return reply;
    }

    /** The identity provider's sign-in page: the account's password gives the code that the redirect to the app carries. */
    public synchronized String oktaSignIn(String state, String password) {
        Account account = oktaStates.get(state);
        if (account == null || !account.password.equals(password)) return null;
        String code = UUID.randomUUID().toString();
        oktaCodes.put(code, state);
        return code;
    }

    /** Enrols a signed-in device: its DeviceId (kept when it enrols again) and its settings. */
    private Map<String, Object> enrolled(Device device, Map<String, Object> request) {
        if (device.deviceId == null) device.deviceId = String.valueOf(nextDeviceId++);
        device.reported.putAll(request);
        Map<String, Object> reply = status("Acknowledge", null);
        reply.put("DeviceId", device.deviceId);
        reply.put("autoSyncEnabled", true);
        reply.put("autoSyncTime", 1);
        reply.put("retainlogsperiod", 14);
        reply.put("loglevelforhexnodeapp", 3);
        reply.put("setupAfwUser", device.account.afw);
        return reply;
    }

    /** requestType 1: marks the readMessages read, then answers the page's 50 messages; requestType 2: marks one read. */
    private Object instantMessage(Device device, Map<String, Object> request) {
        Object read = request.get("readMessages");
        List<Object> readIds = new ArrayList<>();
        if (read instanceof String) readIds.addAll((List<?>) Json.parse((String) read));
        if (read instanceof List) readIds.addAll((List<?>) read);
        if (request.containsKey("message_id")) readIds.add(request.get("message_id"));
        for (Map<String, Object> message : device.messages) {
            for (Object id : readIds) if (String.valueOf(message.get("message_id")).equals(String.valueOf(id))) message.put("status", 2);
        }
        if (!"1".equals(String.valueOf(request.get("requestType")))) return status("Acknowledge", null);
        int page = Integer.parseInt(String.valueOf(request.getOrDefault("page", 1)));
        List<Object> reply = new ArrayList<>();
        for (int i = device.messages.size() - 1 - (page - 1) * 50; i >= 0 && reply.size() < 50; i--) reply.add(device.messages.get(i));
        return reply;
    }

    /**
     * Stores a data-usage report and acknowledges the ids it holds: the last app row's usageId (its "id" in the
     * compressed form, a list of intervals) and the tethering and other-usage ids the device names.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> dataReport(Device device, Map<String, Object> request) {
        device.dataReports.add(request);
        Object report = request.get("dataUsageReport");
        List<Object> rows = new ArrayList<>();
        if (report instanceof Map) rows.addAll((List<Object>) ((Map<String, Object>) report).getOrDefault("appsUsage", List.of()));
        if (report instanceof List) for (Object interval : (List<Object>) report) rows.addAll((List<Object>) ((Map<String, Object>) interval).get("apps"));
        int last = 0;
        for (Object row : rows) {
            Map<String, Object> app = (Map<String, Object>) row;
            last = Math.max(last, number(app.containsKey("usageId") ? app.get("usageId") : app.get("id")));
        }
        Map<String, Object> ids = request.get("usageIds") instanceof Map ? (Map<String, Object>) request.get("usageIds") : Map.of();
        Map<String, Object> reply = status("Success", null);
        reply.put("lastRecordedId", last);
        reply.put("lastTetheringId", number(ids.getOrDefault("lastTetheringId", 0)));
        reply.put("lastSpecialUsageId", number(ids.getOrDefault("lastSpecialUsageId", 0)));
        return reply;
    }

    /** Adds an instant message for a device, named by its DeviceId or UDID; returns its message_id. */
    public synchronized int addMessage(String deviceIdOrUdid, String technician, String text) {
        Device device = devices.get(deviceIdOrUdid);
        for (Device d : devices.values()) if (deviceIdOrUdid.equals(d.deviceId)) device = d;
        if (device == null) device = devices.computeIfAbsent(deviceIdOrUdid, Device::new);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("technician", technician);
        message.put("technician_id", 1);
        message.put("message", text);
        message.put("status", 1);
        message.put("created_time", String.valueOf(System.currentTimeMillis()));
        message.put("message_id", nextMessageId++);
        device.messages.add(message);
        return (Integer) message.get("message_id");
    }

    /**
     * A check-in: records a command's reply (anything but the "Idle" check-in), then hands out the device's next
     * command, or "" when none is left.
     */
    private Object checkIn(Map<String, Object> request) {
        Device device = device(request, "");
        if (!"Idle".equals(request.get("Status"))) device.replies.add(request);
        Map<String, Object> next = device.commands.poll();
        return next == null ? "" : next;
    }

    /** Registers a device as enrolled for an account, as Authenticate and Enroll do; returns its DeviceId. */
    public synchronized String enrolled(String udid, String user) {
        Device device = devices.computeIfAbsent(udid, Device::new);
        signedIn(device, accounts.get(user));
        enrolled(device, new LinkedHashMap<>());
        return device.deviceId;
    }

    /** Queues a command for a device, named by its DeviceId or UDID; returns its CommandUUID. */
    public synchronized String queueCommand(String deviceId, String requestType, Map<String, Object> commandData) {
        for (Device device : devices.values()) {
            if (deviceId.equals(device.deviceId) || deviceId.equals(device.udid)) {
                Map<String, Object> command = new LinkedHashMap<>();
                String uuid = UUID.randomUUID().toString();
                command.put("CommandUUID", uuid);
                command.put("RequestType", requestType);
                command.put("CommandData", commandData == null ? new LinkedHashMap<>() : commandData);
                device.commands.add(command);
                return uuid;
            }
        }
        throw new IllegalArgumentException("no device " + deviceId);
    }

    private static int number(Object value) {
        try {
            return (int) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    private Object operator(String path, String body) {
        if (path.equals("/operator/command")) {
            Map<String, Object> request = json(body);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("CommandUUID", queueCommand(String.valueOf(request.get("DeviceId")),
                    String.valueOf(request.get("RequestType")), (Map<String, Object>) request.get("CommandData")));
            return reply;
        }
        if (path.equals("/operator/request")) return enrolmentRequest(String.valueOf(json(body).get("User")));
        if (path.equals("/operator/message")) {
            Map<String, Object> request = json(body);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("message_id", addMessage(String.valueOf(request.get("Device")), String.valueOf(request.get("Technician")),
                    String.valueOf(request.get("Message"))));
            return reply;
        }
        if (path.equals("/operator/log")) return new ArrayList<Object>(records);
        List<Object> list = new ArrayList<>();
        for (Device device : devices.values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("UDID", device.udid);
            item.put("DeviceId", device.deviceId);
            item.put("User", device.account == null ? null : device.account.user);
            item.put("Replies", device.replies);
            list.add(item);
        }
        return list;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith(name + "=")) return URLDecoder.decode(param.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** An enterprise app of the files folder by its appId: "<appId>.apk" or "<appId>.xapk". */
    private File app(String appId) {
        File apk = named(appId + ".apk");
        return apk != null ? apk : named(appId + ".xapk");
    }

    /**
     * The /appapk/ checksum reply: where to download the app, its SHA-256 (the one the operator gave in
     * "<file>.sha256", else the file's own) and whether it is an XAPK; 404-like error when the folder lacks it.
     */
    private Map<String, Object> appChecksum(HttpExchange exchange) throws IOException {
        File file = app(query(exchange, "appId"));
        if (file == null) return status("Error", 1014);
        File given = new File(file.getPath() + ".sha256");
        String checksum;
        if (given.isFile()) {
            checksum = new String(Files.readAllBytes(given.toPath()), StandardCharsets.UTF_8).trim();
        } else {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                    hex.append(String.format("%02x", b));
                }
                checksum = hex.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("url", "https://127.0.0.1:" + server.getAddress().getPort() + "/appapk/?appId=" + query(exchange, "appId")
                + "&UDID=" + query(exchange, "UDID"));
        reply.put("checksum", checksum);
        reply.put("isXapk", file.getName().endsWith(".xapk"));
        return reply;
    }

    /** The file that a download query names (its last parameter's value), from the files folder, or null. */
    private File file(String query) {
        if (files == null || query == null) return null;
        String[] params = query.split("&");
        return named(URLDecoder.decode(params[0].substring(params[0].indexOf('=') + 1), StandardCharsets.UTF_8));
    }

    private File named(String name) {
        File file = files == null ? null : new File(files, new File(name).getName());
        return file != null && file.isFile() ? file : null;
    }
}
