/*
 * Stand-in for the watches as devices, seen through the maker's watch API (the watch/... commands of
 * WatchApiServer) and its chat file server. What a watch reports of itself (position and its history,
 * steps, events, battery, signal, WiFi networks, security code, chat from the watch) comes from
 * seed.json; every command stores what it got into the watch's app-data, whose keys are WatchInfo's
 * field names, in the formats the app reads back.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static standin.WatchApiServer.fail;
import static standin.WatchApiServer.ok;

class Watches {
    /** watch/save-settings key -> app-data key (the WatchInfo field). */
    private static final Map<String, String> SETTINGS = new LinkedHashMap<>();

    static {
        String[] pairs = {"speed_limit", "speed_limit", "safe_zone_1", "safe_zone_1", "safe_zone_2", "safeZone2",
                "battery_save_mode", "batterySaveModeActive", "dnd", "dndMode", "permission_sms_notif", "smsNotifications",
                "permission_mail_notif", "mailNotifications", "necklace_mode", "necklaceMode", "lang", "lang",
                "height", "height", "weight", "weight", "gender", "gender", "birthday", "birthDate"};
        for (int i = 0; i < pairs.length; i += 2) SETTINGS.put(pairs[i], pairs[i + 1]);
    }

    private final JsonObject defaults;
    private final Map<String, JsonObject> seeded = new LinkedHashMap<>(), watches = new LinkedHashMap<>();
    private final Set<String> chatFiles = new HashSet<>();

    Watches(JsonObject seed) {
        defaults = seed.getAsJsonObject("defaults");
        for (JsonElement e : seed.getAsJsonArray("watches")) {
            JsonObject s = e.getAsJsonObject(), w = new JsonObject();
            String id = s.get("id").getAsString();
            seeded.put(id, s);
            w.add("pin", s.get("pin"));
            w.add("info", freshInfo(id));
            w.add("positions", dated(s.getAsJsonArray("positions"), "takenat"));
            w.add("pedo", dated(s.getAsJsonArray("steps"), "day"));
            w.add("events", dated(s.getAsJsonArray("events"), "timestamp"));
            w.add("chat", dated(s.getAsJsonArray("chat"), "date"));
            for (JsonElement m : s.getAsJsonArray("chat")) {
                if (!m.getAsJsonObject().get("type").getAsString().equals("message")) chatFiles.add(m.getAsJsonObject().get("text").getAsString());
            }
            watches.put(id, w);
        }
    }

    /** The defaults with the watch's seeded values over them, as the watch reports after a start. */
    private JsonObject freshInfo(String id) {
        JsonObject info = defaults.deepCopy();
        for (Map.Entry<String, JsonElement> e : seeded.get(id).getAsJsonObject("info").entrySet()) info.add(e.getKey(), e.getValue().deepCopy());
        info.addProperty("id", id);
        info.addProperty("lastDateInfo", now());
        return info;
    }

    /** Seed entries with "day" (days before today) and "time" turned into a date under dateKey. */
    private static JsonArray dated(JsonArray seed, String dateKey) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -o.remove("day").getAsInt());
            String date = format("yyyy-MM-dd", c.getTime());
            o.addProperty(dateKey, o.has("time") ? date + " " + o.remove("time").getAsString() : date);
            out.add(o);
        }
        return out;
    }

    private static String format(String pattern, Date d) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    private static String now() {
        return format("yyyy-MM-dd HH:mm:ss", new Date());
    }

    boolean exists(String id) {
        return watches.containsKey(id);
    }

    JsonObject info(String id) {
        return watches.get(id).getAsJsonObject("info");
    }

    boolean pinMatches(String id, String pin) {
        return watches.get(id).get("pin").getAsString().equals(pin.trim());
    }

    /** Nickname and phone number given when a watch joins an account (empty ones are left as they are). */
    void name(String id, String nickname, String phone) {
        if (!nickname.isEmpty()) info(id).addProperty("nickname", nickname);
        if (!phone.isEmpty()) info(id).addProperty("msisdn", phone);
    }

    /** A chat audio or image file that a seeded message names, from the test resources. */
    WatchApiServer.Reply chatFile(String name) {
        try (InputStream in = chatFiles.contains(name) ? Watches.class.getResourceAsStream("/" + name) : null) {
            if (in != null) return new WatchApiServer.Reply(200, name.endsWith(".amr") ? "audio/amr" : "image/jpeg", in.readAllBytes());
        } catch (IOException ignored) {
        }
        return new WatchApiServer.Reply(404, "text/plain", "not found".getBytes());
    }

    /** One watch/<cmd> call for a watch on the caller's account; null for an unknown command. */
    WatchApiServer.Reply command(String cmd, String id, WatchApiServer.Request r, String user) {
        JsonObject w = watches.get(id), info = w.getAsJsonObject("info");
        switch (cmd) {
            case "app-data":
                return ok(info, null);
            case "history/position": {
                JsonArray points = w.getAsJsonArray("positions");
                JsonObject data = new JsonObject();
                if (r.params.containsKey("day")) {
                    data.add("day", pointsOf(points, r.params.get("day")));
                    return ok(data, null);
                }
                data.add("today", pointsOf(points, format("yyyy-MM-dd", new Date())));
                List<String> days = new ArrayList<>();
                JsonArray dayList = new JsonArray();
                for (int i = points.size() - 1; i >= 0; i--) {
                    String day = points.get(i).getAsJsonObject().get("takenat").getAsString().substring(0, 10);
                    if (days.contains(day)) continue;
                    days.add(day);
                    JsonObject d = new JsonObject();
                    d.addProperty("day", day);
                    dayList.add(d);
                }
                data.add("days", dayList);
                return ok(data, null);
            }
            case "history/steps":
                return ok(wrap("pedo", w.get("pedo")), null);
            case "history/events":
                return ok(wrap("events", w.get("events")), null);
            case "chat":
                return ok(w.get("chat"), null);
            case "chat/send": {
                JsonObject m = new JsonObject();
                m.addProperty("sender", user);
                m.addProperty("type", "message");
                m.addProperty("text", r.need("text"));
                m.addProperty("date", now());
                w.getAsJsonArray("chat").add(m);
                return ok(null, null);
            }
            case "save-settings":
                return saveSetting(info, r.need("key"), r.params.getOrDefault("val", ""));
            case "sos": {
                int num = Integer.parseInt(r.need("num"));
                if (num < 1 || num > 3) return fail("wrong parameters");
                info.addProperty("sos_" + num, r.params.getOrDefault("phone", ""));
                return ok(null, null);
            }
            case "phonebook": {
                int page = Integer.parseInt(r.need("phonebook"));
                if (page < 1 || page > 4) return fail("wrong parameters");
                StringBuilder s = new StringBuilder();
                for (int i = 1; i <= 5; i++) {
                    s.append(i > 1 ? "," : "").append(r.params.getOrDefault("phone" + i, "")).append(',').append(r.params.getOrDefault("name" + i, ""));
                }
                info.addProperty("phonebook_" + page, s.toString());
                return ok(null, null);
            }
            case "whitelist": {
                int list = Integer.parseInt(r.need("whitelist"));
                if (list < 1 || list > 2) return fail("wrong parameters");
                StringBuilder s = new StringBuilder();
                for (int i = 1; i <= 5; i++) {
                    String phone = r.params.getOrDefault("phone" + i, "");
                    s.append(i > 1 ? "," : "").append(phone.equals("0") ? "" : phone); // "0": no number in this row
                }
                info.addProperty("whitelist_" + list, s.toString());
                return ok(null, null);
            }
            case "remind":
                info.addProperty("remind", r.need("alarm1") + "," + r.need("alarm2") + "," + r.need("alarm3"));
                return ok(null, null);
            case "walktime":
                info.addProperty("walktime", r.need("period1") + "," + r.need("period2") + "," + r.need("period3"));
                return ok(null, null);
            case "sleeptime":
                info.addProperty("sleeptime", r.need("time"));
                return ok(null, null);
            case "lz":
                info.addProperty("language", r.need("language"));
                return ok(null, null);
            case "ringtone":
                info.addProperty("ringtone", Integer.parseInt(r.need("ringtone")));
                return ok(null, null);
            case "upload":
                info.addProperty("interval", Integer.parseInt(r.need("interval")));
                return ok(null, null);
            case "flower": {
                info.addProperty("flowers", Integer.parseInt(r.need("num")));
                return ok(wrap("flowers", info.get("flowers")), null);
            }
            case "profile": {
                int profile = Integer.parseInt(r.need("profile"));
                if (profile < 1 || profile > 4) return fail("wrong parameters");
                info.addProperty("profile", profile);
                return ok(null, null);
            }
            case "dnd": {
                int status = Integer.parseInt(r.need("status"));
                info.addProperty("dndModeActive", status);
                info.getAsJsonObject("dndMode").addProperty("status", status);
                return ok(null, null);
            }
            case "gsmant":
                info.addProperty("autoAnswerModeActive", Integer.parseInt(r.need("status")));
                return ok(null, null);
            case "edit": {
                String name = r.need("watchName"), phone = r.need("watchPhone");
                if (!phone.matches("\\+?\\d+")) return fail("watchPhone must contain only numbers");
                if (name.length() > 50) return fail("Nickname must not be more then 50 chars.");
                name(id, name, phone);
                return ok(null, null);
            }
            case "safezone/wifi": {
                String ssid = r.need("ssid");
                JsonObject zone = new JsonObject();
                if (ssid.equals("0")) { // ssid=0&mac=0 turns the WiFi zone off
                    info.addProperty("safeZoneWifi", "");
                    ssid = "";
                } else {
                    zone.addProperty("ssid", ssid);
                    zone.addProperty("mac", r.need("mac"));
                    info.addProperty("safeZoneWifi", zone.toString());
                }
                return ok(wrap("ssid", new JsonPrimitive(ssid)), null);
            }
        }
        // the rest need the watch on line
        boolean live = cmd.equals("cr/") || cmd.equals("call") || cmd.equals("find") || cmd.equals("factory") || cmd.equals("poweroff");
        if (!live) return null;
        if (info.get("online").getAsInt() == 0) return fail("id not online");
        switch (cmd) {
            case "cr/": { // locate now: the watch reports where it is
                JsonObject at = info.getAsJsonObject("currentPosition"), p = new JsonObject();
                info.addProperty("lastDateInfo", now());
                p.add("takenat", info.get("lastDateInfo"));
                p.add("latitude", at.get("latitude"));
                p.add("longitude", at.get("longitude"));
                p.add("type", at.get("type"));
                w.getAsJsonArray("positions").add(p);
                return ok(null, null);
            }
            case "call":
                r.need("phone");
                return ok(null, null);
            case "factory": { // settings back to what the watch had at first; the account's name and number stay
                JsonObject fresh = freshInfo(id);
                fresh.add("nickname", info.get("nickname"));
                fresh.add("msisdn", info.get("msisdn"));
                w.add("info", fresh);
                return ok(null, null);
            }
            case "poweroff":
                info.addProperty("online", 0);
                return ok(null, null);
            default: // find: the watch rings
                return ok(null, null);
        }
    }

    private static JsonArray pointsOf(JsonArray points, String day) {
        JsonArray out = new JsonArray();
        for (JsonElement p : points) {
            if (p.getAsJsonObject().get("takenat").getAsString().startsWith(day + " ")) out.add(p);
        }
        return out;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static WatchApiServer.Reply saveSetting(JsonObject info, String key, String val) {
        String field = SETTINGS.get(key);
        if (field == null) return fail("wrong parameters");
        if (field.equals("dndMode")) { // sent as {"dow":"1111100","time":"HH:MM-HH:MM","status":"1"|1}
            JsonObject in = JsonParser.parseString(val).getAsJsonObject(), dnd = new JsonObject();
            if (!in.has("dow") || !in.has("time") || !in.has("status")) return fail("wrong parameters");
            int status = in.get("status").getAsInt();
            dnd.add("daysActive", in.get("dow"));
            dnd.add("timeActive", in.get("time"));
            dnd.addProperty("status", status);
            info.add("dndMode", dnd);
            info.addProperty("dndModeActive", status);
        } else if (info.get(field).getAsJsonPrimitive().isNumber()) {
            info.addProperty(field, Integer.parseInt(val));
        } else {
            info.addProperty(field, val);
        }
        return ok(null, null);
    }
}
