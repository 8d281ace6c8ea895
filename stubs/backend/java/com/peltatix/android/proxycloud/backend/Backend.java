package com.peltatix.android.proxycloud.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * What the backend stand-in answers (see BackendStandIn). Everything it serves comes from the data
 * file: contracts with their schedules, tours, points and maintenance rounds, employees, incident
 * types, GPS services, maintenance activities and the device settings. What the app submits is
 * kept here and shows in later answers: a started shift in api/Shifts until it is finished, point
 * reads in the running shift's revisions, maintenance reports in the rounds' outstanding counts.
 * Replies carry the @SerializedName names of api/tour/*.
 */
final class Backend {
    /** The server's times are .NET ticks (100 ns since 0001-01-01), as DateFormatter reads them. */
    private static final long EPOCH_TICKS = 621355968000000000L;
    private static final long TICKS_PER_MILLI = 10000L;

    private final JsonObject data;
    /** Every submission, by kind (tag, location, note, incident, ...), with the fields it was sent. */
    private final Map<String, List<Map<String, String>>> kept = new LinkedHashMap<>();
    /** Started shifts not finished yet: contract, scheduleID, employeeTag, imei, start (ticks). */
    private final List<Map<String, String>> running = new ArrayList<>();

    Backend(JsonObject data) {
        this.data = data;
    }

    /**
     * The reply to one request: a JSON body, JsonNull for an empty 200, or null when no endpoint
     * has that method and path. A missing or malformed field throws.
     */
    synchronized JsonElement answer(String method, String path, Map<String, String> fields) {
        return switch (method + " " + path) {
            case "GET api/Contracts" -> selection(objects(data, "contracts"));
            case "GET api/Contracts/ContractsByEmployee" -> selection(contractsOf(fields.get("employeeTag")));
            // One path for both lookups: the app sends either "code" or "tag".
            case "GET api/Employee" -> employee(fields.containsKey("code")
                    ? find(objects(data, "employees"), "EmployeeCode", fields.get("code"))
                    : find(objects(data, "employees"), "EmployeeTag", fields.get("tag")));
            case "GET api/GpsServices" -> wrap("Services", data.get("gpsServices").deepCopy());
            case "GET api/Incidents" -> data.get("incidentTypes").deepCopy();
            case "GET api/Maintenances" -> rounds(contract(fields.get("contractTag")));
            case "GET api/Services" -> schedules(contract(fields.get("contractTag")));
            case "GET api/Shifts" -> shifts(contract(fields.get("contract")));
            case "POST api/StartShift" -> shiftAction(true, fields);
            case "POST api/FinishShift", "POST api/FinishExtraShift" -> shiftAction(false, fields);
            case "POST api/Tag/Submit" -> tag(fields);
            case "POST api/Licence/Activate" -> refuseLicence(fields);
            case "POST api/Maintenances/Submit" -> keep("maintenance", fields);
            case "POST api/Incidents/Submit" -> keep("incident", fields);
            case "POST api/FreeIncident/Submit" -> keep("freeIncident", fields);
            case "POST api/Note/Submit" -> keep("note", fields);
            case "POST api/SOS" -> keep("sos", fields);
            case "GET stand-in/submitted" -> new Gson().toJsonTree(kept);
            default -> null;
        };
    }

    synchronized List<Map<String, String>> submitted(String kind) {
        return new ArrayList<>(kept.getOrDefault(kind, List.of()));
    }

    /**
     * Stands for the licence server: every activation is refused, whatever key, IMEI or push id
     * it is sent. Nothing passes this check.
     */
    private JsonObject refuseLicence(Map<String, String> fields) {
        keep("licence", fields);
        JsonObject reply = new JsonObject();
        reply.addProperty("Fail", true);
        return reply;
    }

    private JsonObject selection(List<JsonObject> contracts) {
        JsonArray list = new JsonArray();
        for (JsonObject c : contracts) {
            list.add(copy(c, "Name", "Tag", "Customer", "Delegation", "State"));
        }
        JsonObject reply = new JsonObject();
        reply.add("Contracts", list);
        reply.add("Extra", data.get("extra").deepCopy());
        reply.addProperty("SelectionMode", settings(null).get("IsContractSelectionTagMode").getAsBoolean() ? "Tag" : "List");
        return reply;
    }

    /** A service started by nobody (no employee tag) may take any contract. */
    private List<JsonObject> contractsOf(String employeeTag) {
        if (employeeTag == null || employeeTag.isEmpty()) {
            return objects(data, "contracts");
        }
        List<JsonObject> contracts = new ArrayList<>();
        for (JsonObject c : objects(data, "contracts")) {
            for (JsonElement tag : c.has("Employees") ? c.getAsJsonArray("Employees") : new JsonArray()) {
                if (tag.getAsString().equalsIgnoreCase(employeeTag)) contracts.add(c);
            }
        }
        return contracts;
    }

    /** An unknown code or tag answers Exists false, which the app takes for a wrong code. */
    private JsonObject employee(JsonObject employee) {
        JsonObject reply = employee == null ? new JsonObject() : settings(employee);
        if (employee != null) {
            employee.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue().deepCopy()));
        }
        reply.addProperty("Exists", employee != null);
        return reply;
    }

    private JsonArray rounds(JsonObject contract) {
        JsonArray list = new JsonArray();
        long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        for (JsonObject round : contract == null ? List.<JsonObject>of() : objects(contract, "Rounds")) {
            JsonObject reply = copy(round, "FrequencyId", "FrequencyName", "Checks", "Days");
            reply.addProperty("Deadline", EPOCH_TICKS + (today + round.get("Days").getAsLong() * 86400000L) * TICKS_PER_MILLI);
            JsonArray activities = new JsonArray();
            for (JsonObject a : objects(round, "Activities")) {
                String id = a.get("ActivityId").getAsString();
                String element = a.get("Element").getAsString();
                JsonObject point = place(element).point;
                long done = submitted("maintenance").stream()
                        .filter(r -> id.equals(r.get("activityId")) && element.equalsIgnoreCase(r.get("elementTag"))).count();
                JsonObject activity = new JsonObject();
                activity.addProperty("ActivityId", a.get("ActivityId").getAsLong());
                activity.add("ActivityName", find(objects(data, "activities"), "Id", id).get("Name"));
                activity.add("ElementName", point.get("Name"));
                activity.add("ZoneName", point.get("Zone"));
                activity.addProperty("Outstanding", Math.max(0, a.get("Outstanding").getAsLong() - done));
                activities.add(activity);
            }
            reply.add("Activities", activities);
            list.add(reply);
        }
        return list;
    }

    /** An unknown contract has no schedules. */
    private JsonObject schedules(JsonObject contract) {
        JsonArray list = new JsonArray();
        for (JsonObject s : contract == null ? List.<JsonObject>of() : objects(contract, "Schedules")) {
            JsonObject schedule = s.deepCopy();
            schedule.add("Workers", workers(s.has("Workers") ? s.getAsJsonArray("Workers") : new JsonArray()));
            list.add(schedule);
        }
        return wrap("Services", list);
    }

    /** The contract's running shifts, one Route per schedule with the employees clocked into it. */
    private JsonArray shifts(JsonObject contract) {
        JsonArray list = new JsonArray();
        if (contract == null) {
            return list;
        }
        String contractTag = contract.get("Tag").getAsString();
        Map<String, List<Map<String, String>>> bySchedule = new LinkedHashMap<>();
        for (Map<String, String> r : running) {
            if (r.get("contract").equals(contractTag)) {
                bySchedule.computeIfAbsent(r.get("scheduleID"), k -> new ArrayList<>()).add(r);
            }
        }
        for (Map.Entry<String, List<Map<String, String>>> shift : bySchedule.entrySet()) {
            JsonObject s = schedule(contract, shift.getKey());
            long start = shift.getValue().stream().mapToLong(r -> Long.parseLong(r.get("start"))).min().getAsLong();
            JsonArray employees = new JsonArray();
            Set<String> trackers = new HashSet<>();
            for (Map<String, String> r : shift.getValue()) {
                if (!r.get("employeeTag").isEmpty()) employees.add(r.get("employeeTag"));
                trackers.add(r.get("imei"));
            }
            JsonObject route = new JsonObject();
            route.addProperty("Id", contractTag + "/" + shift.getKey());
            route.addProperty("ScheduleName", text(s, "Schedule"));
            route.addProperty("ShiftName", text(s, "Frequency"));
            route.add("ContractName", contract.get("Name"));
            route.add("CustomerName", contract.get("Customer"));
            route.addProperty("Start", start);
            route.addProperty("End", end(start, s));
            route.addProperty("MinTimeBetweenRounds", s.has("MinTimeBetweenRounds") ? s.get("MinTimeBetweenRounds").getAsDouble() : 0);
            route.addProperty("InitialWaitTime", text(s, "InitialWaitTime"));
            route.addProperty("IsPresence", s.has("IsPresence") && s.get("IsPresence").getAsBoolean());
            route.addProperty("Trackers", trackers.size());
            route.add("Workers", workers(employees));
            JsonArray tours = new JsonArray();
            Set<String> allPoints = new HashSet<>();
            for (JsonObject t : objects(contract, "Tours")) {
                if (s.has("Tour") && !s.get("Tour").getAsString().equals(t.get("TourName").getAsString())) continue;
                Set<String> points = new HashSet<>();
                objects(t, "Points").forEach(p -> points.add(p.get("Tag").getAsString().toLowerCase()));
                allPoints.addAll(points);
                JsonObject tour = copy(t, "TourName", "MaxTourDuration", "StopAlarm");
                tour.addProperty("Revisions", reads(points, start));
                tours.add(tour);
            }
            route.addProperty("Revisions", reads(allPoints, start));
            route.add("Tours", tours);
            list.add(route);
        }
        return list;
    }

    /**
     * Start and finish answer the employee's settings; an unknown employee (or none) answers
     * IsEmployee false, an unknown contract Fail true. A finish takes the shift of that contract
     * and schedule off the running list: the employee's, or else the device's.
     */
    private JsonObject shiftAction(boolean start, Map<String, String> fields) {
        long at = ticks(fields);
        keep(start ? "shiftStart" : "shiftFinish", fields);
        JsonObject contract = contract(fields.get("contractTag"));
        if (contract == null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("Fail", true);
            return reply;
        }
        String contractTag = contract.get("Tag").getAsString();
        String schedule = fields.getOrDefault("scheduleID", "-1");
        String employeeTag = fields.getOrDefault("employeeTag", "");
        String imei = fields.getOrDefault("imei", "");
        Predicate<Map<String, String>> same = r -> r.get("contract").equals(contractTag) && r.get("scheduleID").equals(schedule);
        if (!running.removeIf(same.and(r -> r.get("employeeTag").equalsIgnoreCase(employeeTag))) && !start) {
            running.removeIf(same.and(r -> r.get("imei").equals(imei)));
        }
        if (start) {
            running.add(Map.of("contract", contractTag, "scheduleID", schedule, "employeeTag", employeeTag,
                    "imei", imei, "start", Long.toString(at)));
        }
        JsonObject employee = find(objects(data, "employees"), "EmployeeTag", employeeTag);
        JsonObject reply = settings(employee);
        reply.addProperty("Fail", false);
        reply.addProperty("IsEmployee", employee != null);
        if (employee != null) {
            reply.add("EmployeeName", employee.get("EmployeeName"));
        }
        return reply;
    }

    /**
     * A read of an employee's, a contract's or a point's tag answers what it is; any other tag
     * (and a location, sent with no tag) answers Exists false. Every answer carries the settings.
     */
    private JsonObject tag(Map<String, String> fields) {
        ticks(fields);
        String tag = fields.get("pointTag");
        keep(tag == null ? "location" : "tag", fields);
        JsonObject employee = find(objects(data, "employees"), "EmployeeTag", tag);
        JsonObject contract = contract(tag);
        Place place = place(tag);
        JsonObject reply = settings(employee);
        reply.addProperty("Fail", false);
        reply.addProperty("Exists", employee != null || contract != null || place != null);
        if (employee != null) {
            reply.addProperty("IsEmployee", true);
            reply.add("EmployeeName", employee.get("EmployeeName"));
            reply.add("EmployeeAlias", employee.get("EmployeeAlias"));
            reply.add("Delegation", employee.get("Delegation"));
        }
        if (contract != null) {
            reply.addProperty("IsContract", true);
            reply.add("ContractName", contract.get("Name"));
            reply.add("ContractGuid", contract.get("Guid"));
        }
        if (place != null) {
            reply.addProperty("IsPoint", true);
            reply.add("PointName", place.point.get("Name"));
            reply.add("PointRemark", place.point.get("Remark"));
            reply.add("ContractName", place.contract.get("Name"));
            reply.add("ContractGuid", place.contract.get("Guid"));
            reply.add("TourName", place.tour.get("TourName"));
            reply.add("Activities", activities(place, tag));
            JsonArray items = new JsonArray();
            for (JsonObject p : objects(place.tour, "Points")) {
                items.add(copy(p, "Tag", "Name", "Remark"));
            }
            JsonObject tour = copy(place.tour, "TourName");
            tour.add("ContractName", place.contract.get("Name"));
            tour.add("Items", items);
            reply.add("Tour", tour);
        }
        return reply;
    }

    /** The point's maintenance activities, each with its states and its round's frequency. */
    private JsonArray activities(Place place, String tag) {
        JsonArray list = new JsonArray();
        for (JsonObject round : objects(place.contract, "Rounds")) {
            for (JsonObject a : objects(round, "Activities")) {
                if (!a.get("Element").getAsString().equalsIgnoreCase(tag)) continue;
                JsonObject activity = find(objects(data, "activities"), "Id", a.get("ActivityId").getAsString());
                JsonObject item = copy(activity, "Id", "Name", "States");
                item.add("Frequency", copy(round, "FrequencyId", "FrequencyName", "Checks", "Days"));
                list.add(item);
            }
        }
        return list;
    }

    /** Reads of these point tags at or after the given time. */
    private long reads(Set<String> points, long since) {
        return submitted("tag").stream()
                .filter(r -> points.contains(r.get("pointTag").toLowerCase()) && ticks(r) >= since).count();
    }

    private JsonArray workers(JsonArray employeeTags) {
        JsonArray list = new JsonArray();
        for (JsonElement tag : employeeTags) {
            JsonObject employee = find(objects(data, "employees"), "EmployeeTag", tag.getAsString());
            JsonObject worker = new JsonObject();
            worker.add("Name", employee == null ? tag : employee.get("EmployeeName"));
            worker.addProperty("ShiftNumber", list.size() + 1);
            list.add(worker);
        }
        return list;
    }

    /** The data file's settings, with the employee's own where it has them. */
    private JsonObject settings(JsonObject employee) {
        JsonObject settings = data.getAsJsonObject("settings").deepCopy();
        if (employee != null) {
            for (String key : data.getAsJsonObject("settings").keySet()) {
                if (employee.has(key)) settings.add(key, employee.get(key).deepCopy());
            }
        }
        return settings;
    }

    /** A schedule id the contract lacks (-1, the default service) is a shift named after the contract. */
    private JsonObject schedule(JsonObject contract, String id) {
        JsonObject schedule = find(objects(contract, "Schedules"), "ScheduleID", id);
        if (schedule == null) {
            schedule = new JsonObject();
            schedule.add("Schedule", contract.get("Name"));
        }
        return schedule;
    }

    /** The shift ends at the schedule's end hour, on the day it started or the next one. */
    private static long end(long startTicks, JsonObject schedule) {
        LocalDateTime start = LocalDateTime.ofEpochSecond((startTicks - EPOCH_TICKS) / TICKS_PER_MILLI / 1000, 0, ZoneOffset.UTC);
        LocalDateTime end = start.toLocalDate().atTime(
                schedule.has("EndHour") ? schedule.get("EndHour").getAsInt() : 0,
                schedule.has("EndMinutes") ? schedule.get("EndMinutes").getAsInt() : 0);
        if (!end.isAfter(start)) end = end.plusDays(1);
        return EPOCH_TICKS + end.toInstant(ZoneOffset.UTC).toEpochMilli() * TICKS_PER_MILLI;
    }

    /** The sent time (UTC fields plus timeOffset, the device's drift in ms) as ticks. */
    private static long ticks(Map<String, String> fields) {
        long millis = LocalDateTime.of(Integer.parseInt(fields.get("year")), Integer.parseInt(fields.get("month")),
                Integer.parseInt(fields.get("day")), Integer.parseInt(fields.get("hour")), Integer.parseInt(fields.get("minute")),
                Integer.parseInt(fields.get("second"))).toInstant(ZoneOffset.UTC).toEpochMilli()
                + Long.parseLong(fields.getOrDefault("timeOffset", "0"));
        return EPOCH_TICKS + millis * TICKS_PER_MILLI;
    }

    private JsonNull keep(String kind, Map<String, String> fields) {
        kept.computeIfAbsent(kind, k -> new ArrayList<>()).add(new LinkedHashMap<>(fields));
        return JsonNull.INSTANCE;
    }

    private JsonObject contract(String tag) {
        return find(objects(data, "contracts"), "Tag", tag);
    }

    /** Where a point tag stands: its contract, tour and point; null for any other tag. */
    private Place place(String tag) {
        for (JsonObject c : objects(data, "contracts")) {
            for (JsonObject t : objects(c, "Tours")) {
                JsonObject point = find(objects(t, "Points"), "Tag", tag);
                if (point != null) return new Place(c, t, point);
            }
        }
        return null;
    }

    private record Place(JsonObject contract, JsonObject tour, JsonObject point) { }

    private static List<JsonObject> objects(JsonObject owner, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (owner.has(key)) owner.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    /** The first object whose key holds this value (tags and codes compared ignoring case). */
    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (value != null && o.has(key) && o.get(key).getAsString().equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) to.add(key, from.get(key).deepCopy());
        }
        return to;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}
