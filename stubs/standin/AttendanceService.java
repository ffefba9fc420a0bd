/*
 * Stand-in for the school's attendance web service and its app-update service, which can't be had
 * here: the methods Remote.ePunjabAttendanceApiServices calls, served on localhost by the JDK's
 * HTTP server from the data in attendance-data.json, with the changes kept in memory.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talrotor.attendance.secugen.Util.Constant;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One school's service. Replies are one XML string element, as the real service sends them.
 */
public class AttendanceService {
    /** The service's methods answer beside the update check that Constant.urlCheckUpdates names. */
    private static final String PATH;

    static {
        String path = URI.create(Constant.urlCheckUpdates).getPath();
        PATH = path.substring(0, path.lastIndexOf('/') + 1);
    }

    private static final DateTimeFormatter DAY = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("dd-MMM-yyyy").toFormatter(Locale.ENGLISH);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);

    static class Account {
        String loginId, password, userCode, name;
        List<String> serials;
    }

    static class Employee {
        String code, name, fatherName, dob, designation;
        /** Base64 template, "" until a finger is stored. */
        transient String finger = "";
        transient Map<LocalDate, List<LocalTime>> punches = new HashMap<>();
        transient Map<LocalDate, LeaveType> leave = new HashMap<>();
    }

    static class LeaveType {
        String code, name;
    }

    static class Data {
        Account account;
        List<Employee> employees;
        List<LeaveType> leaveTypes;
        int appVersion;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final HttpServer server;

    private AttendanceService(int port) throws IOException {
        try (Reader reader = new InputStreamReader(AttendanceService.class.getResourceAsStream("attendance-data.json"), UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        // The server's thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the service on the given localhost port, 0 for a free one. */
    public static AttendanceService start(int port) {
        try {
            return new AttendanceService(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The version the update service reports. */
    public synchronized void setAppVersion(int version) {
        data.appVersion = version;
    }

    public static void main(String[] args) throws InterruptedException {
        AttendanceService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Attendance service at " + service.url());
        Thread.currentThread().join();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String value = params.getOrDefault("value", "");
        String userCode = params.getOrDefault("userCode", "");
        String reply;
        switch (exchange.getRequestURI().getPath().substring(PATH.length())) {
            case "Login": reply = login(decode(value)); break;
            case "GetEmployeesForScanning": reply = employees(userCode); break;
            case "GetGraphData": reply = graph(userCode); break;
            case "GetTodayAttendance": reply = today(userCode); break;
            case "SaveAttendance": reply = saveAttendance(decode(value)); break;
            case "GetLeaveTypes": reply = leaveTypes(); break;
            case "SaveLeave": reply = saveLeave(decode(value)); break;
            case "GetMonthlyReport": reply = monthlyReport(decode(value)); break;
            case "SaveFingerPrint": reply = saveFingerPrint(value); break;
            case "MobileVersion": reply = gson.toJson(List.of(Map.of("AppVersion", String.valueOf(data.appVersion)))); break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                + reply.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Parameters of the query and of a form body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? form : query + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    /** The app's Base64 comes with line breaks; "" when it isn't Base64. */
    private static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text.trim(), DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Employee employee(String code) {
        for (Employee employee : data.employees) {
            if (employee.code.equals(code.trim())) {
                return employee;
            }
        }
        return null;
    }

    private String login(String credentials) {
        Account account = data.account;
        if (credentials.equals(account.loginId + "~" + account.password)) {
            return "true~" + account.userCode + "~" + account.name + "~" + String.join(",", account.serials);
        }
        return "false~Invalid User Code or Password";
    }

    /** The school's employees, or none for another user code. */
    private List<Employee> staff(String userCode) {
        return userCode.equals(data.account.userCode) ? data.employees : List.of();
    }

    private String employees(String userCode) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Employee employee : staff(userCode)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("FacultyInfoCode", employee.code);
            row.put("FacultyName", employee.name);
            row.put("FatherName", employee.fatherName);
            row.put("DOB", LocalDate.parse(employee.dob).atStartOfDay().format(DATE_TIME));
            row.put("DesignationName", employee.designation);
            row.put("FingerPrint", employee.finger);
            row.put("IsExists", employee.finger.isEmpty() ? "0" : "1");
            rows.add(row);
        }
        return gson.toJson(rows);
    }

    /** "code~Base64 template" (not itself Base64). */
    private String saveFingerPrint(String value) {
        String[] fields = value.split("~", 2);
        Employee employee = employee(fields[0]);
        if (employee == null || fields.length < 2 || fields[1].isBlank()) {
            return "0";
        }
        employee.finger = fields[1].replaceAll("\\s", "");
        return "1";
    }

    /** "code~1~1~01-jan-1900~01-jan-1900~0": a punch now. */
    private String saveAttendance(String value) {
        Employee employee = employee(value.split("~")[0]);
        if (employee == null) {
            return "Employee Not Found";
        }
        employee.punches.computeIfAbsent(LocalDate.now(), d -> new ArrayList<>()).add(LocalTime.now().withNano(0));
        return "Updated Sucessfully !!!";
    }

    private String leaveTypes() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (LeaveType type : data.leaveTypes) {
            rows.add(Map.of("LeaveTypeCode", type.code, "LeaveTypeName", type.name));
        }
        return gson.toJson(rows);
    }

    /** "onLeaveCode~typeCode~typeCode~fromDate~toDate~confirmingCode", dates dd-MMM-yyyy. */
    private String saveLeave(String value) {
        String[] fields = value.split("~");
        if (fields.length < 6) {
            return "Leave Not Applied";
        }
        Employee onLeave = employee(fields[0]);
        LeaveType type = data.leaveTypes.stream().filter(t -> t.code.equals(fields[1])).findFirst().orElse(null);
        LocalDate from = day(fields[3]);
        LocalDate to = day(fields[4]);
        if (onLeave == null || type == null || from == null || to == null || to.isBefore(from) || employee(fields[5]) == null) {
            return "Leave Not Applied";
        }
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            onLeave.leave.put(day, type);
        }
        return "Leave Applyed Successfully !!!";
    }

    /** Today's counts: punched, on leave without a punch, and the rest. */
    private String graph(String userCode) {
        List<Employee> staff = staff(userCode);
        if (staff.isEmpty()) {
            return "[]";
        }
        LocalDate today = LocalDate.now();
        int present = 0, onLeave = 0;
        for (Employee employee : staff) {
            if (employee.punches.containsKey(today)) {
                present++;
            } else if (employee.leave.containsKey(today)) {
                onLeave++;
            }
        }
        Map<String, String> counts = new LinkedHashMap<>();
        counts.put("Present", String.valueOf(present));
        counts.put("NotMarked", String.valueOf(staff.size() - present - onLeave));
        counts.put("OnLeavePresent", String.valueOf(onLeave));
        counts.put("TotalStaff", String.valueOf(staff.size()));
        return gson.toJson(List.of(counts));
    }

    private String today(String userCode) {
        LocalDate today = LocalDate.now();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Employee employee : staff(userCode)) {
            List<LocalTime> punches = employee.punches.getOrDefault(today, List.of());
            LeaveType leave = employee.leave.get(today);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("DisplayName", employee.name);
            row.put("FatherName", employee.fatherName);
            row.put("DOB", LocalDate.parse(employee.dob).format(DAY));
            row.put("DesignationName", employee.designation);
            row.put("InTime", punches.isEmpty() ? "" : punches.get(0).format(TIME));
            row.put("OutTime", punches.size() < 2 ? "" : punches.get(punches.size() - 1).format(TIME));
            row.put("AttendanceType", punches.isEmpty() ? "" : "Present");
            row.put("AttendanceTypeForLeave", leave == null ? "" : leave.name);
            rows.add(row);
        }
        return gson.toJson(rows);
    }

    /**
     * "dd-MMM-yyyy~code": that month's days up to today; "" for an unknown employee or a month
     * that holds none of their punches or leave.
     */
    private String monthlyReport(String value) {
        String[] fields = value.split("~");
        Employee employee = fields.length < 2 ? null : employee(fields[1]);
        LocalDate month = day(fields[0]);
        if (employee == null || month == null) {
            return "";
        }
        List<Map<String, String>> rows = new ArrayList<>();
        LocalDate last = month.withDayOfMonth(month.lengthOfMonth());
        LocalDate today = LocalDate.now();
        boolean any = false;
        for (LocalDate day = month.withDayOfMonth(1); !day.isAfter(last) && !day.isAfter(today); day = day.plusDays(1)) {
            List<LocalTime> punches = employee.punches.getOrDefault(day, List.of());
            LeaveType leave = employee.leave.get(day);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("Name", employee.name);
            row.put("FromDate", day.atStartOfDay().format(DATE_TIME));
            row.put("InTime", "In: " + (punches.isEmpty() ? "" : punches.get(0).format(TIME)));
            row.put("OutTime", "Out: " + (punches.size() < 2 ? "" : punches.get(punches.size() - 1).format(TIME)));
            row.put("OutTimeDetails", punches.stream().map(t -> t.format(TIME)).collect(Collectors.joining(", ")));
            row.put("AttendanceType", !punches.isEmpty() ? "Present" : leave != null ? "Leave" : "Absent");
            row.put("AttendanceTypeForLeave", leave == null ? "" : leave.name);
            row.put("ApproveAttendance", leave == null ? "" : "Approved");
            rows.add(row);
            any |= !punches.isEmpty() || leave != null;
        }
        return any ? gson.toJson(rows) : "";
    }
}
