/*
 * Stand-in for the vehicle-tracking web service the app calls: POST
 * /xsoap.asmx/excuteDataTo (form body "method=NAME&var=A$B$C", the value URL-encoded; both app ports
 * 2009 and 3000 map to this one server), GET /download/version.txt and GET /download/SDXBD.apk.
 * Every reply is computed from the data in stubs/data (see Store and stubs/data/README.md) and
 * is unwrapped JSON carrying "errmsg" ("" = success) and the screen's marker as "table".
 *
 * Run: java -cp target/test-classes webstub.WebServiceStub 8080 stubs/data
 * Tests: WebServiceStub s = WebServiceStub.start(0, dataDir); s.baseUrl(); ... s.stop();
 */
package webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebServiceStub {

    /** Rows per history page; the app asks again from the last row when a page is full (30). */
    static final int HISTORY_PAGE = 30;
    /** Rows per alarm page. */
    static final int ALARM_PAGE = 20;
    /** Hash the app registers with and a reset password returns to: md5x4("123456"). */
    static final String DEFAULT_PASSWORD = Store.md5x4("123456");

    private final HttpServer server;
    private final Store store;
    private volatile boolean log;
    /** Replies a test sets by method name, sent as they are in place of the computed one. */
    public final Map<String, String> rawReplies = new ConcurrentHashMap<>();

    private WebServiceStub(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** Loads dataDir and serves on 127.0.0.1:port (0 picks a free port). */
    public static WebServiceStub start(int port, File dataDir) throws IOException {
        Store store = new Store(dataDir);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WebServiceStub stub = new WebServiceStub(server, store);
        server.createContext("/xsoap.asmx/excuteDataTo", stub::handleCall);
        server.createContext("/download/", stub::handleDownload);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        WebServiceStub stub = start(port, dir);
        stub.log = true;
        System.out.println("web service stand-in on " + stub.baseUrl() + " with data " + dir);
    }

    // ---- HTTP ----

    private void handleCall(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String method = body;
        String var = "";
        int cut = body.indexOf("&var=");
        if (cut >= 0) {
            method = body.substring(0, cut);
            var = URLDecoder.decode(body.substring(cut + "&var=".length()), StandardCharsets.UTF_8);
        }
        if (method.startsWith("method=")) {
            method = method.substring("method=".length());
        }
        method = method.trim();
        String[] a = var.split("\\$", -1);
        String raw = rawReplies.get(method);
        if (raw != null) {
            send(ex, 200, "application/json; charset=utf-8", raw.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> reply;
        synchronized (store) {
            try {
                reply = call(method, a);
            } catch (RuntimeException e) {
                reply = fail(null, "server error: " + e);
            }
        }
        if (log) {
            System.out.println(method + " " + var + " -> " + reply.get("errmsg"));
        }
        send(ex, 200, "application/json; charset=utf-8",
                toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void handleDownload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        File file = new File(new File(store.dir, "download"), name);
        if (!"GET".equals(ex.getRequestMethod()) || name.isEmpty() || name.contains("/")
                || name.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    // ---- replies ----

    private static Map<String, Object> ok(String table) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("table", table);
        r.put("errmsg", "");
        r.put("result", "1");
        return r;
    }

    private static Map<String, Object> fail(String table, String errmsg) {
        Map<String, Object> r = new LinkedHashMap<>();
        if (table != null) {
            r.put("table", table);
        }
        r.put("errmsg", errmsg);
        r.put("result", "0");
        r.put("total", 0);
        r.put("rows", new ArrayList<>());
        return r;
    }

    private static Map<String, Object> rows(String table, List<Map<String, Object>> rows) {
        Map<String, Object> r = ok(table);
        r.put("total", rows.size());
        r.put("rows", rows);
        return r;
    }

    private static Map<String, Object> row(Map<String, String> src, String... keys) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : keys) {
            r.put(k, src.get(k));
        }
        return r;
    }

    /** Argument i, or "" when the app sent fewer fields. */
    private static String arg(String[] a, int i) {
        return i < a.length ? a[i].trim() : "";
    }

    private static String num(double v, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    private Map<String, Object> call(String method, String[] a) {
        switch (method) {
            case "xbd_UserInfoLogin": return login(a);
            case "xbd_UserInfoCheckDeviceNo": return checkDeviceNo(a);
            case "xbd_UserInfoRegister": return register(a);
            case "xbd_UserInfoForgot": return forgot(a);
            case "xbd_UserInfoChange":
            case "xbd_ManagerChange": return changePassword(a);
            case "xbd_UserInfoDetail": return userDetail(a);
            case "xbd_UserInfoUpdate": return userUpdate(a);
            case "xbd_ManagerInfoDetail": return managerDetail(a);
            case "xbd_ManagerUpdate2": return managerUpdate(a);
            case "xbd_UserInfoPushsetting": return pushSetting(a);
            case "xbd_UserInfoGetSetting": return getSettings(a);
            case "xbd_UserInfoSetting": return setSetting(a);
            case "xbd_DeviceInfoGetData":
            case "xbd_DeviceInfoGetDataID":
            case "xbd_DeviceInfoGetDataAdmin": return deviceList(a);
            case "xbd_DeviceInfoGetTracking": return tracking(a);
            case "xbd_DeviceInfoGetHistory": return history(a);
            case "xbd_SysDeviceTypeGet": return deviceTypes();
            case "xbd_DeviceInfoAdd": return deviceAdd(a);
            case "xbd_DeviceInfoCreate":
            case "xbd_ManagerDeviceCreate": return deviceCreate(a);
            case "xbd_DeviceInfoUpdate":
            case "xbd_ManagerDeviceUpdate": return deviceUpdate(a);
            case "xbd_AreaInfoCreateCircle2": return fenceCreate(a);
            case "xbd_AreaInfoDeviceGet": return fenceList(a);
            case "xbd_AreaInfoDelete": return fenceDelete(a);
            case "xbd_DeviceInfoGetAlarm":
            case "xbd_DeviceInfoGetAlarm2":
            case "xbd_DeviceInfoGetAlarm3": return alarmList(a);
            case "xbd_DeviceInfoProcessAlarm": return alarmProcess(a);
            case "xbd_ReprtMileOilByMileDay": return dayMiles(a);
            case "xbd_ReprtDriving": return accPeriods(a, true);
            case "xbd_ReprtStopDriving": return accPeriods(a, false);
            default: return fail(null, "unknown method " + method);
        }
    }

    // ---- accounts ----

    /** username$md5x4(password)$android$info$ip */
    private Map<String, Object> login(String[] a) {
        String t = "UserInfoViewLogin";
        Map<String, String> u = store.userByLogin(arg(a, 0));
        if (u == null || !u.get("password").equalsIgnoreCase(arg(a, 1))) {
            return fail(t, "error username or password");
        }
        if (u.get("locked").equals("1")) {
            return fail(t, "user is locked");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("userid", Integer.parseInt(u.get("userid")));
        r.put("nickname", u.get("nickname"));
        r.put("usertype", u.get("usertype"));
        return rows(t, Arrays.asList(r));
    }

    /** deviceno$admin$ip$android: "1" when the device exists and has no ordinary owner yet. */
    private Map<String, Object> checkDeviceNo(String[] a) {
        String t = "UserInfoCheckDeviceViewGet";
        Map<String, String> d = store.devices.find("deviceno", arg(a, 0));
        if (d == null) {
            return fail(t, "device not found");
        }
        if (store.hasOwner(d)) {
            return fail(t, "device already registered");
        }
        return ok(t);
    }

    /** login$md5x4$deviceno$nickname$code$admin$ip$android */
    private Map<String, Object> register(String[] a) {
        String t = "UserInfoViewRegister";
        String login = Store.clean(arg(a, 0));
        if (login.isEmpty() || arg(a, 1).isEmpty()) {
            return fail(t, "login and password required");
        }
        if (store.userByLogin(login) != null) {
            return fail(t, "login already exists");
        }
        Map<String, String> d = store.devices.find("deviceno", arg(a, 2));
        if (d == null) {
            return fail(t, "device not found");
        }
        if (store.hasOwner(d)) {
            return fail(t, "device already registered");
        }
        Map<String, String> u = new LinkedHashMap<>();
        for (String c : store.users.cols) {
            u.put(c, "");
        }
        String id = String.valueOf(store.users.nextId("userid"));
        u.put("userid", id);
        u.put("login", login);
        u.put("password", arg(a, 1).toLowerCase(Locale.ROOT));
        u.put("usertype", "3");
        u.put("locked", "0");
        u.put("nickname", Store.clean(arg(a, 3)));
        u.put("simcard", Store.clean(arg(a, 4)));
        u.put("push", "1");
        store.users.rows.add(u);
        List<String> owners = Store.list(d.get("owners"));
        owners.add(id);
        d.put("owners", String.join(",", owners));
        store.users.save();
        store.devices.save();
        return ok(t);
    }

    /** login$simcard$admin$ip$android: resets to "123456" when simcard is the user's or one of his devices'. */
    private Map<String, Object> forgot(String[] a) {
        String t = "UserInfoViewResetPassword";
        Map<String, String> u = store.userByLogin(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        String sim = arg(a, 1);
        boolean match = !sim.isEmpty() && sim.equals(u.get("simcard"));
        if (!Store.isManager(u)) {
            for (Map<String, String> d : store.devicesOf(u)) {
                match |= sim.equals(d.get("simcard"));
            }
        }
        if (!match) {
            return fail(t, "simcard does not match");
        }
        u.put("password", DEFAULT_PASSWORD);
        store.users.save();
        return ok(t);
    }

    /** userid$md5x4(old)$md5x4(new)$username$ip$android */
    private Map<String, Object> changePassword(String[] a) {
        String t = "ChangePassword";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        if (!u.get("password").equalsIgnoreCase(arg(a, 1))) {
            return fail(t, "old password error");
        }
        if (arg(a, 2).isEmpty()) {
            return fail(t, "new password required");
        }
        u.put("password", arg(a, 2).toLowerCase(Locale.ROOT));
        store.users.save();
        return ok(t);
    }

    private Map<String, Object> userDetail(String[] a) {
        String t = "UserInfoDetailViewGet";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        return rows(t, Arrays.asList(row(u, "nickname", "name", "sex", "telphone", "contact",
                "contacttelphone", "email", "country", "province", "city", "address", "remarks")));
    }

    /** userid$nickname$name$sex$telphone$contact$contacttel$email$country$province$city$address$remarks$username$ip$android */
    private Map<String, Object> userUpdate(String[] a) {
        String t = "UserInfoViewUpdate";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        String[] keys = {"nickname", "name", "sex", "telphone", "contact", "contacttelphone",
                "email", "country", "province", "city", "address", "remarks"};
        for (int i = 0; i < keys.length; i++) {
            u.put(keys[i], Store.clean(arg(a, i + 1)));
        }
        store.users.save();
        return ok(t);
    }

    private Map<String, Object> managerDetail(String[] a) {
        String t = "ManagerInfoDetailViewGet";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        return rows(t, Arrays.asList(row(u, "nickname", "name", "sex", "telphone", "email",
                "remarks", "companyids", "idcard")));
    }

    /** userid$companyid$nickname$email$telphone$name$sex$idcard$remark$username$ip$android (companyid is not changed). */
    private Map<String, Object> managerUpdate(String[] a) {
        String t = "ManagerViewUpdate";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        String[] keys = {null, null, "nickname", "email", "telphone", "name", "sex", "idcard", "remarks"};
        for (int i = 2; i < keys.length; i++) {
            u.put(keys[i], Store.clean(arg(a, i)));
        }
        store.users.save();
        return ok(t);
    }

    /** userid$token$xbdgps$flag$language$deviceinfo$jiguang$appversion[$usertype] */
    private Map<String, Object> pushSetting(String[] a) {
        String t = "UserInfoViewPushsetting";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        String flag = arg(a, 3);
        if (!flag.equals("0") && !flag.equals("1")) {
            return fail(t, "flag must be 0 or 1");
        }
        u.put("push", flag);
        u.put("token", Store.clean(arg(a, 1)));
        store.users.save();
        Map<String, Object> r = ok(t);
        r.put("total", 1);
        return r;
    }

    private static final String[] SET_TYPES = {"A01", "A02", "A03", "A04", "A05", "A06", "A07", "A08"};

    /** userid: rows settype A01..A08 with setflag, "1" unless settings.txt says otherwise. */
    private Map<String, Object> getSettings(String[] a) {
        String t = "UserInfoSettingViewGet";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (String type : SET_TYPES) {
            String flag = "1";
            for (Map<String, String> s : store.settings.rows) {
                if (s.get("userid").equals(u.get("userid")) && s.get("settype").equals(type)) {
                    flag = s.get("setflag");
                }
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("settype", type);
            r.put("setflag", flag);
            out.add(r);
        }
        return rows(t, out);
    }

    /** userid$settype$setflag$title$username$ip$android */
    private Map<String, Object> setSetting(String[] a) {
        String t = "UserInfoViewSetting";
        Map<String, String> u = store.user(arg(a, 0));
        String type = arg(a, 1);
        String flag = arg(a, 2);
        if (u == null) {
            return fail(t, "user not found");
        }
        if (!Arrays.asList(SET_TYPES).contains(type) || !(flag.equals("0") || flag.equals("1"))) {
            return fail(t, "bad setting " + type + "=" + flag);
        }
        Map<String, String> found = null;
        for (Map<String, String> s : store.settings.rows) {
            if (s.get("userid").equals(u.get("userid")) && s.get("settype").equals(type)) {
                found = s;
            }
        }
        if (found == null) {
            found = new LinkedHashMap<>();
            found.put("userid", u.get("userid"));
            found.put("settype", type);
            store.settings.rows.add(found);
        }
        found.put("setflag", flag);
        store.settings.save();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", "1");
        return rows(t, Arrays.asList(r));
    }

    // ---- devices and positions ----

    /** userid$usertype: the devices the user sees, with the count of his unread alarms. */
    private Map<String, Object> deviceList(String[] a) {
        String t = "DeviceInfoViewGet";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        int unread = 0;
        for (Map<String, String> d : store.devicesOf(u)) {
            Map<String, Object> r = row(d, "deviceid", "licenseplate", "deviceno", "snno",
                    "simcard", "devicetype", "service_status", "subordinate_type", "groupid",
                    "groupname");
            r.put("is_online", d.get("online"));
            r.put("expired", store.dataDate(d.get("expired")));
            r.put("brand", d.get("brand"));
            r.put("body_color", d.get("body_color"));
            out.add(r);
            for (Map<String, String> al : store.alarms.rows) {
                if (al.get("deviceid").equals(d.get("deviceid")) && !al.get("is_process").equals("1")) {
                    unread++;
                }
            }
        }
        Map<String, Object> r = rows(t, out);
        r.put("alarm", String.valueOf(unread));
        return r;
    }

    /** id,id,...$lastTime: the latest fix of each device ("" lastTime), or its latest one after lastTime. */
    private Map<String, Object> tracking(String[] a) {
        String t = "DeviceTrackingViewGet";
        LocalDateTime after = null;
        if (!arg(a, 1).isEmpty()) {
            after = Store.parseTime(arg(a, 1));
            if (after == null) {
                return fail(t, "bad time " + arg(a, 1));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : Store.list(arg(a, 0))) {
            Map<String, String> d = store.device(id);
            if (d == null) {
                continue;
            }
            List<Store.Fix> fs = store.fixes(Integer.parseInt(d.get("deviceid")), after, null);
            if (fs.isEmpty()) {
                continue;
            }
            Store.Fix f = fs.get(fs.size() - 1);
            Map<String, Object> r = fixRow(f);
            r.put("status", f.status);
            r.put("is_online", d.get("online").equals("1") ? "1" : "0");
            r.put("location", f.location);
            out.add(r);
        }
        return rows(t, out);
    }

    private static Map<String, Object> fixRow(Store.Fix f) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("deviceid", String.valueOf(f.deviceid));
        r.put("location_time", Store.fmt(f.time));
        r.put("real_x", num(f.realX, 6));
        r.put("real_y", num(f.realY, 6));
        r.put("def_x", num(f.defX, 6));
        r.put("def_y", num(f.defY, 6));
        r.put("speed", f.speed);
        r.put("dirction", f.dirction);
        return r;
    }

    /** deviceid$start$end: fixes after start and up to end, oldest first, HISTORY_PAGE at most. */
    private Map<String, Object> history(String[] a) {
        String t = "DeviceHistoryViewGet";
        LocalDateTime from = Store.parseTime(arg(a, 1));
        LocalDateTime to = Store.parseEnd(arg(a, 2));
        if (store.device(arg(a, 0)) == null) {
            return fail(t, "device not found");
        }
        if (from == null || to == null) {
            return fail(t, "bad period " + arg(a, 1) + " - " + arg(a, 2));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store.Fix f : store.fixes(Integer.parseInt(arg(a, 0)), from, to)) {
            if (out.size() == HISTORY_PAGE) {
                break;
            }
            Map<String, Object> r = fixRow(f);
            r.put("status", f.status);
            r.put("location", f.location);
            out.add(r);
        }
        return rows(t, out);
    }

    private Map<String, Object> deviceTypes() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String type : store.deviceTypes) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("devicetype", type);
            out.add(r);
        }
        return rows("SysDeviceTypeViewGet", out);
    }

    /** deviceno$username$ip$android: binds an existing device that has no ordinary owner. */
    private Map<String, Object> deviceAdd(String[] a) {
        String t = "DeviceInfoViewAdd";
        Map<String, String> d = store.devices.find("deviceno", arg(a, 0));
        Map<String, String> u = store.userByLogin(arg(a, 1));
        if (u == null) {
            return fail(t, "user not found");
        }
        if (d == null) {
            return fail(t, "device not found");
        }
        List<String> owners = Store.list(d.get("owners"));
        if (owners.contains(u.get("userid"))) {
            return fail(t, "device already added");
        }
        if (store.hasOwner(d)) {
            return fail(t, "device belongs to another user");
        }
        owners.add(u.get("userid"));
        d.put("owners", String.join(",", owners));
        store.devices.save();
        return ok(t);
    }

    /** plate$-1$$deviceno$devicetype$simcard$brand$bodycolor$subordinate_type$$username$ip$android */
    private Map<String, Object> deviceCreate(String[] a) {
        String t = "DeviceInfoViewCreate";
        Map<String, String> u = store.userByLogin(arg(a, 10));
        String deviceno = Store.clean(arg(a, 3));
        if (u == null) {
            return fail(t, "user not found");
        }
        if (deviceno.isEmpty()) {
            return fail(t, "device number required");
        }
        if (store.devices.find("deviceno", deviceno) != null) {
            return fail(t, "device number already exists");
        }
        Map<String, String> d = new LinkedHashMap<>();
        for (String c : store.devices.cols) {
            d.put(c, "");
        }
        d.put("deviceid", String.valueOf(store.devices.nextId("deviceid")));
        d.put("deviceno", deviceno);
        d.put("licenseplate", Store.clean(arg(a, 0)));
        d.put("snno", deviceno);
        d.put("devicetype", Store.clean(arg(a, 4)));
        d.put("simcard", Store.clean(arg(a, 5)));
        d.put("brand", Store.clean(arg(a, 6)));
        d.put("body_color", Store.clean(arg(a, 7)));
        d.put("subordinate_type", arg(a, 8).equals("2") ? "2" : "1");
        d.put("service_status", "1");
        d.put("groupid", "0");
        d.put("groupname", "默认分组");
        d.put("online", "0");
        d.put("expired", store.startDay.plusYears(1).toString());
        List<String> companyIds = Store.list(u.get("companyids"));
        if (Store.isManager(u)) {
            d.put("company", companyIds.isEmpty() ? "" : companyIds.get(0));
        } else {
            d.put("company", companyOfOwner(u));
            d.put("owners", u.get("userid"));
        }
        store.devices.rows.add(d);
        store.devices.save();
        return ok(t);
    }

    /** The company of an ordinary user's first device, else "1". */
    private String companyOfOwner(Map<String, String> u) {
        List<Map<String, String>> own = store.devicesOf(u);
        return own.isEmpty() ? "1" : own.get(0).get("company");
    }

    /** deviceid$plate$groupid$snno$olddeviceno$deviceno$devicetype$simcard$brand$bodycolor$subordinate_type$remarks$username$ip$android */
    private Map<String, Object> deviceUpdate(String[] a) {
        String t = "DeviceInfoViewUpdate";
        Map<String, String> d = store.device(arg(a, 0));
        Map<String, String> u = store.userByLogin(arg(a, 12));
        if (d == null) {
            return fail(t, "device not found");
        }
        if (u == null || !store.devicesOf(u).contains(d)) {
            return fail(t, "no right to change this device");
        }
        if (!arg(a, 4).equals(d.get("deviceno"))) {
            return fail(t, "old device number does not match");
        }
        String deviceno = Store.clean(arg(a, 5));
        Map<String, String> other = store.devices.find("deviceno", deviceno);
        if (deviceno.isEmpty() || (other != null && other != d)) {
            return fail(t, "device number already exists");
        }
        d.put("licenseplate", Store.clean(arg(a, 1)));
        d.put("groupid", Store.clean(arg(a, 2)));
        d.put("snno", Store.clean(arg(a, 3)));
        d.put("deviceno", deviceno);
        d.put("devicetype", Store.clean(arg(a, 6)));
        d.put("simcard", Store.clean(arg(a, 7)));
        d.put("brand", Store.clean(arg(a, 8)));
        d.put("body_color", Store.clean(arg(a, 9)));
        d.put("subordinate_type", arg(a, 10).equals("2") ? "2" : "1");
        d.put("remarks", Store.clean(arg(a, 11)));
        store.devices.save();
        return ok(t);
    }

    // ---- geofences ----

    /** userid$deviceid$name$2$real_x$real_y$center_x$center_y$radius$3$username$ip$android; replaces the device's fence. */
    private Map<String, Object> fenceCreate(String[] a) {
        String t = "AreaInfoViewCreate";
        Map<String, String> u = store.user(arg(a, 0));
        Map<String, String> d = store.device(arg(a, 1));
        if (u == null || d == null || !store.devicesOf(u).contains(d)) {
            return fail(t, "device not found");
        }
        double radius;
        try {
            radius = Double.parseDouble(arg(a, 8));
            for (int i = 4; i <= 7; i++) {
                Double.parseDouble(arg(a, i));
            }
        } catch (NumberFormatException e) {
            return fail(t, "bad circle");
        }
        if (radius <= 0) {
            return fail(t, "radius must be positive");
        }
        store.geofences.rows.removeIf(g -> g.get("deviceid").equals(d.get("deviceid")));
        Map<String, String> g = new LinkedHashMap<>();
        g.put("areaid", String.valueOf(store.geofences.nextId("areaid")));
        g.put("userid", u.get("userid"));
        g.put("deviceid", d.get("deviceid"));
        g.put("name", Store.clean(arg(a, 2)));
        g.put("center_real_x", arg(a, 4));
        g.put("center_real_y", arg(a, 5));
        g.put("center_def_x", arg(a, 6));
        g.put("center_def_y", arg(a, 7));
        g.put("radius", arg(a, 8));
        store.geofences.rows.add(g);
        store.geofences.save();
        Map<String, Object> r = ok(t);
        r.put("total", 1);
        r.put("areaid", g.get("areaid"));
        return r;
    }

    /** deviceid$userid */
    private Map<String, Object> fenceList(String[] a) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> g : store.geofences.rows) {
            if (g.get("deviceid").equals(arg(a, 0))) {
                Map<String, Object> r = row(g, "areaid", "name", "center_real_x", "center_real_y",
                        "center_def_x", "center_def_y");
                r.put("center_ridaus", g.get("radius"));
                out.add(r);
            }
        }
        return rows("DeviceAreaInfoViewGet", out);
    }

    /** areaid$username$ip$android: the user must see the fence's device. */
    private Map<String, Object> fenceDelete(String[] a) {
        String t = "AreaInfoViewDelete";
        Map<String, String> g = store.geofences.find("areaid", arg(a, 0));
        Map<String, String> u = store.userByLogin(arg(a, 1));
        if (g == null) {
            return fail(t, "geofence not found");
        }
        Map<String, String> d = store.device(g.get("deviceid"));
        if (u == null || (d != null && !store.devicesOf(u).contains(d))) {
            return fail(t, "no right to delete this geofence");
        }
        store.geofences.rows.remove(g);
        store.geofences.save();
        return ok(t);
    }

    // ---- alarms and reports ----

    /** userid$last_alarmtime$ads (Alarm3: one more field): newest first, older than last_alarmtime. */
    private Map<String, Object> alarmList(String[] a) {
        String t = "DeviceAlarmViewGet";
        Map<String, String> u = store.user(arg(a, 0));
        if (u == null) {
            return fail(t, "user not found");
        }
        LocalDateTime before = arg(a, 1).isEmpty() ? null : Store.parseTime(arg(a, 1));
        if (!arg(a, 1).isEmpty() && before == null) {
            return fail(t, "bad time " + arg(a, 1));
        }
        List<Map<String, String>> mine = store.devicesOf(u);
        List<Object[]> found = new ArrayList<>();
        for (Map<String, String> al : store.alarms.rows) {
            Map<String, String> d = store.device(al.get("deviceid"));
            LocalDateTime time = store.dataTime(al.get("time"));
            if (d != null && mine.contains(d) && (before == null || time.isBefore(before))) {
                found.add(new Object[] {time, al, d});
            }
        }
        found.sort((x, y) -> ((LocalDateTime) y[0]).compareTo((LocalDateTime) x[0]));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] f : found.subList(0, Math.min(ALARM_PAGE, found.size()))) {
            @SuppressWarnings("unchecked") Map<String, String> al = (Map<String, String>) f[1];
            @SuppressWarnings("unchecked") Map<String, String> d = (Map<String, String>) f[2];
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("deviceid", d.get("deviceid"));
            r.put("licenseplate", d.get("licenseplate"));
            r.put("alarm_time", Store.fmt((LocalDateTime) f[0]));
            r.put("alarm_type", al.get("alarm_type"));
            r.put("alarm_cotent", al.get("alarm_cotent"));
            r.put("is_process", al.get("is_process").equals("1") ? "1" : "0");
            out.add(r);
        }
        return rows(t, out);
    }

    /** deviceid$note$alarm_time$alarm_type$username$ip$android: marks the alarm read. */
    private Map<String, Object> alarmProcess(String[] a) {
        String t = "DeviceAlarmProcessView";
        LocalDateTime time = Store.parseTime(arg(a, 2));
        Map<String, String> u = store.userByLogin(arg(a, 4));
        Map<String, String> d = store.device(arg(a, 0));
        if (u == null || d == null || !store.devicesOf(u).contains(d)) {
            return fail(t, "device not found");
        }
        for (Map<String, String> al : store.alarms.rows) {
            if (al.get("deviceid").equals(d.get("deviceid")) && al.get("alarm_type").equals(arg(a, 3))
                    && store.dataTime(al.get("time")).equals(time)) {
                al.put("is_process", "1");
                store.alarms.save();
                return ok(t);
            }
        }
        return fail(t, "alarm not found");
    }

    /** 0$userid$$start$end$1: km per visible device and day, from consecutive fixes of that day. */
    private Map<String, Object> dayMiles(String[] a) {
        String t = "ReportMileOilViewGet";
        Map<String, String> u = store.user(arg(a, 1));
        LocalDateTime from = Store.parseTime(arg(a, 3));
        LocalDateTime to = Store.parseEnd(arg(a, 4));
        if (u == null) {
            return fail(t, "user not found");
        }
        if (from == null || to == null || to.isBefore(from)) {
            return fail(t, "bad period " + arg(a, 3) + " - " + arg(a, 4));
        }
        if (ChronoUnit.DAYS.between(from.toLocalDate(), to.toLocalDate()) > 31) {
            return fail(t, "period longer than 31 days");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> d : store.devicesOf(u)) {
            for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
                List<Store.Fix> fs = store.fixes(Integer.parseInt(d.get("deviceid")),
                        day.atStartOfDay().minusNanos(1), day.plusDays(1).atStartOfDay().minusNanos(1));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("deviceno", d.get("deviceno"));
                r.put("car_id", d.get("licenseplate"));
                r.put("devicetype", d.get("devicetype"));
                r.put("companyname", store.companyName(d.get("company")));
                r.put("daytime", day.toString().replace('-', '/'));
                r.put("miles", num(pathKm(fs, 0, fs.size() - 1), 1));
                out.add(r);
            }
        }
        return rows(t, out);
    }

    private static double pathKm(List<Store.Fix> fs, int from, int to) {
        double km = 0;
        for (int i = from + 1; i <= to; i++) {
            km += Store.km(fs.get(i - 1).realX, fs.get(i - 1).realY, fs.get(i).realX, fs.get(i).realY);
        }
        return km;
    }

    /**
     * deviceid$start$end: driving periods (ACC on, status containing G05) or stop periods (ACC
     * off) among the fixes of the period. A period runs from its first fix to the first fix of
     * the next period, or to the last fix of the query.
     */
    private Map<String, Object> accPeriods(String[] a, boolean driving) {
        String t = driving ? "ReportDrivingViewGet" : "ReportStopDrivingViewGet";
        LocalDateTime from = Store.parseTime(arg(a, 1));
        LocalDateTime to = Store.parseEnd(arg(a, 2));
        if (store.device(arg(a, 0)) == null) {
            return fail(t, "device not found");
        }
        if (from == null || to == null) {
            return fail(t, "bad period " + arg(a, 1) + " - " + arg(a, 2));
        }
        List<Store.Fix> fs = store.fixes(Integer.parseInt(arg(a, 0)), from.minusNanos(1), to);
        List<Map<String, Object>> out = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= fs.size(); i++) {
            if (i < fs.size() && fs.get(i).accOn() == fs.get(start).accOn()) {
                continue;
            }
            int end = i < fs.size() ? i : fs.size() - 1;
            Store.Fix first = fs.get(start);
            Store.Fix last = fs.get(end);
            String minutes = String.valueOf(ChronoUnit.MINUTES.between(first.time, last.time));
            Map<String, Object> r = new LinkedHashMap<>();
            if (driving && first.accOn()) {
                r.put("deviceid", String.valueOf(first.deviceid));
                r.put("begin_driving_time", Store.fmt(first.time));
                r.put("begin_stop_time", Store.fmt(last.time));
                r.put("continued_driving_minutes", minutes);
                r.put("continued_driving_mileages", num(pathKm(fs, start, end), 1));
                out.add(r);
            } else if (!driving && !first.accOn()) {
                r.put("deviceid", String.valueOf(first.deviceid));
                r.put("stop_time", Store.fmt(first.time));
                r.put("end_time", Store.fmt(last.time));
                r.put("continued_stop_minutes", minutes);
                r.put("location", first.location);
                out.add(r);
            }
            start = i;
        }
        return rows(t, out);
    }

    // ---- JSON ----

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        json(o, sb);
        return sb.toString();
    }

    private static void json(Object o, StringBuilder sb) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                json(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                json(((List<?>) o).get(i), sb);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            String s = o == null ? "" : o.toString();
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
