/*
 * Stand-in for the data behind the vehicle-tracking web service the app calls
 * (/xsoap.asmx/excuteDataTo). Loads the plain text tables of stubs/data (format in
 * stubs/data/README.md) at start, keeps them in memory and writes a table back to its file
 * when a call changes it. positions.txt and devicetypes.txt are read only.
 */
package webstub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One '|'-separated text file: leading '#' lines kept as its header, one row a line. */
    static final class Table {
        final File file;
        final String[] cols;
        final List<String> header = new ArrayList<>();
        final List<Map<String, String>> rows = new ArrayList<>();

        Table(File dir, String name, String... cols) throws IOException {
            this.file = new File(dir, name);
            this.cols = cols;
            boolean inHeader = true;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.trim().startsWith("#") || line.trim().isEmpty()) {
                    if (inHeader) {
                        header.add(line);
                    }
                    continue;
                }
                inHeader = false;
                String[] parts = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < cols.length; i++) {
                    row.put(cols[i], i < parts.length ? parts[i].trim() : "");
                }
                rows.add(row);
            }
        }

        Map<String, String> find(String col, String value) {
            for (Map<String, String> row : rows) {
                if (row.get(col).equals(value)) {
                    return row;
                }
            }
            return null;
        }

        int nextId(String col) {
            int max = 0;
            for (Map<String, String> row : rows) {
                max = Math.max(max, toInt(row.get(col), 0));
            }
            return max + 1;
        }

        void save() {
            StringBuilder sb = new StringBuilder();
            for (String line : header) {
                sb.append(line).append('\n');
            }
            for (Map<String, String> row : rows) {
                List<String> values = new ArrayList<>();
                for (String c : cols) {
                    values.add(row.get(c));
                }
                sb.append(String.join("|", values)).append('\n');
            }
            try {
                // written beside it and moved in place, so a reader never sees half a file
                Path tmp = file.toPath().resolveSibling(file.getName() + ".tmp");
                Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new IllegalStateException("cannot write " + file, e);
            }
        }
    }

    /** One position report of a device. */
    static final class Fix {
        int deviceid;
        LocalDateTime time;
        double realX;   // longitude
        double realY;   // latitude
        double defX;    // map (BD-09) longitude
        double defY;    // map (BD-09) latitude
        String speed;
        String dirction;
        String status;
        String location;

        boolean accOn() {
            return status.contains("G05");
        }
    }

    final File dir;
    final LocalDate startDay = LocalDate.now();
    final Table users;
    final Table devices;
    final Table companies;
    final Table alarms;
    final Table geofences;
    final Table settings;
    final List<String> deviceTypes = new ArrayList<>();
    final List<Fix> fixes = new ArrayList<>();

    Store(File dir) throws IOException {
        this.dir = dir;
        users = new Table(dir, "users.txt", "userid", "login", "password", "usertype", "locked",
                "nickname", "name", "sex", "telphone", "contact", "contacttelphone", "email",
                "country", "province", "city", "address", "remarks", "companyids", "idcard",
                "simcard", "push", "token");
        devices = new Table(dir, "devices.txt", "deviceid", "deviceno", "licenseplate", "snno",
                "simcard", "devicetype", "service_status", "subordinate_type", "groupid",
                "groupname", "online", "expired", "brand", "body_color", "company", "owners",
                "remarks");
        companies = new Table(dir, "companies.txt", "companyid", "companyname");
        alarms = new Table(dir, "alarms.txt", "deviceid", "time", "alarm_type", "alarm_cotent",
                "is_process");
        geofences = new Table(dir, "geofences.txt", "areaid", "userid", "deviceid", "name",
                "center_real_x", "center_real_y", "center_def_x", "center_def_y", "radius");
        settings = new Table(dir, "settings.txt", "userid", "settype", "setflag");
        for (Map<String, String> row : new Table(dir, "devicetypes.txt", "devicetype").rows) {
            deviceTypes.add(row.get("devicetype"));
        }
        Table positions = new Table(dir, "positions.txt", "deviceid", "time", "real_x", "real_y",
                "speed", "dirction", "status", "location", "def_x", "def_y");
        for (Map<String, String> row : positions.rows) {
            Fix f = new Fix();
            f.deviceid = toInt(row.get("deviceid"), -1);
            f.time = dataTime(row.get("time"));
            f.realX = Double.parseDouble(row.get("real_x"));
            f.realY = Double.parseDouble(row.get("real_y"));
            double[] map = toMap(f.realX, f.realY);
            f.defX = row.get("def_x").isEmpty() ? map[0] : Double.parseDouble(row.get("def_x"));
            f.defY = row.get("def_y").isEmpty() ? map[1] : Double.parseDouble(row.get("def_y"));
            f.speed = row.get("speed").isEmpty() ? "0" : row.get("speed");
            f.dirction = row.get("dirction").isEmpty() ? "0" : row.get("dirction");
            f.status = row.get("status");
            f.location = row.get("location");
            fixes.add(f);
        }
        fixes.sort(Comparator.comparing((Fix f) -> f.time));
    }

    // ---- times ----

    private static final Pattern APP_TIME = Pattern.compile(
            "(\\d{4})\\s*[-/]\\s*(\\d{1,2})\\s*[-/]\\s*(\\d{1,2})"
                    + "(?:\\s*(\\d{1,2})\\s*:\\s*(\\d{1,2})(?:\\s*:\\s*(\\d{1,2}))?)?");
    private static final Pattern REL_TIME = Pattern.compile(
            "([+-]?\\d{1,4})(?:\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");

    /** Parses an app time leniently: "2024-5-6 9:5:7", extra spaces, '/' or a date alone (00:00:00). */
    static LocalDateTime parseTime(String s) {
        return parseTime(s, false);
    }

    /** As parseTime, but a date alone as the end of a period means 23:59:59 of that day. */
    static LocalDateTime parseEnd(String s) {
        return parseTime(s, true);
    }

    private static LocalDateTime parseTime(String s, boolean end) {
        Matcher m = APP_TIME.matcher(s == null ? "" : s.trim());
        if (!m.matches()) {
            return null;
        }
        boolean dateOnly = m.group(4) == null;
        try {
            return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)),
                    dateOnly ? (end ? 23 : 0) : Integer.parseInt(m.group(4)),
                    dateOnly ? (end ? 59 : 0) : Integer.parseInt(m.group(5)),
                    dateOnly ? (end ? 59 : 0) : toInt(m.group(6), 0));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A time in a data file: absolute, or "DAYS HH:mm:ss" counted from the server's start day. */
    LocalDateTime dataTime(String s) {
        LocalDateTime t = parseTime(s);
        if (t != null) {
            return t;
        }
        Matcher m = REL_TIME.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("bad time in data: " + s);
        }
        return startDay.plusDays(Integer.parseInt(m.group(1).replace("+", "")))
                .atTime(toInt(m.group(2), 0), toInt(m.group(3), 0), toInt(m.group(4), 0));
    }

    /** A date in a data file: "yyyy-MM-dd" or "+DAYS"/"-DAYS" from the server's start day. */
    String dataDate(String s) {
        if (s.isEmpty()) {
            return "";
        }
        return dataTime(s).toLocalDate().toString();
    }

    static String fmt(LocalDateTime t) {
        return t.format(TIME);
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The app's password hash: MD5 applied four times, lower-case hex. */
    static String md5x4(String s) {
        try {
            for (int i = 0; i < 4; i++) {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                s = sb.toString();
            }
            return s;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- geography ----

    /** Great-circle distance in km between two (longitude, latitude) points. */
    static double km(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** GPS (WGS-84) longitude/latitude to the map's BD-09 coordinates, via GCJ-02. */
    static double[] toMap(double lon, double lat) {
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        double gLat = lat + (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        double gLon = lon + (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(gLon * gLon + gLat * gLat) + 0.00002 * Math.sin(gLat * xPi);
        double theta = Math.atan2(gLat, gLon) + 0.000003 * Math.cos(gLon * xPi);
        return new double[] {z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
    }

    // ---- look-ups ----

    Map<String, String> user(String userid) {
        return users.find("userid", userid.trim());
    }

    Map<String, String> userByLogin(String login) {
        return users.find("login", login.trim());
    }

    Map<String, String> device(String deviceid) {
        return devices.find("deviceid", deviceid.trim());
    }

    static boolean isManager(Map<String, String> user) {
        String t = user.get("usertype");
        return !t.equals("3") && !t.equals("4");
    }

    static List<String> list(String commaList) {
        List<String> out = new ArrayList<>();
        for (String s : commaList.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /**
     * The devices a user sees: types 3 and 4 those listing the user in "owners"; a manager those
     * whose "company" is in his "companyids" (all devices when companyids is empty).
     */
    List<Map<String, String>> devicesOf(Map<String, String> user) {
        List<Map<String, String>> out = new ArrayList<>();
        List<String> companyIds = list(user.get("companyids"));
        for (Map<String, String> d : devices.rows) {
            boolean sees = isManager(user)
                    ? companyIds.isEmpty() || companyIds.contains(d.get("company"))
                    : list(d.get("owners")).contains(user.get("userid"));
            if (sees) {
                out.add(d);
            }
        }
        return out;
    }

    /** True when the device already has an ordinary (type 3) owner. */
    boolean hasOwner(Map<String, String> device) {
        for (String id : list(device.get("owners"))) {
            Map<String, String> u = user(id);
            if (u != null && u.get("usertype").equals("3")) {
                return true;
            }
        }
        return false;
    }

    String companyName(String companyid) {
        Map<String, String> c = companies.find("companyid", companyid);
        return c == null ? "" : c.get("companyname");
    }

    /** Fixes of one device in (from, to], in time order; null bounds are open. */
    List<Fix> fixes(int deviceid, LocalDateTime from, LocalDateTime to) {
        List<Fix> out = new ArrayList<>();
        for (Fix f : fixes) {
            if (f.deviceid == deviceid && (from == null || f.time.isAfter(from))
                    && (to == null || !f.time.isAfter(to))) {
                out.add(f);
            }
        }
        return out;
    }

    /** Text from the app made safe for a '|'-separated line. */
    static String clean(String s) {
        return s.replace('|', '/').replace('\r', ' ').replace('\n', ' ').trim();
    }
}
