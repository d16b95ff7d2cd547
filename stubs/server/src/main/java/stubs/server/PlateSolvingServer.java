/*
 * Stand-in for the plate-solving web service that JANClient talks to (stubs/server). It answers
 * the client's calls on this machine and hands the solving on to Debian's astrometry.net package
 * (solve-field, wcsinfo, plot-constellations, with netpbm). Login stands in for a sign-in service:
 * it only checks the one apikey the server was started with.
 * Start: java -jar stubs/server/target/server.jar PORT APIKEY
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PlateSolvingServer {
    private static final Pattern JOB_PATH = Pattern.compile(
            "/(api/submissions|api/jobs|wcs_file|axy_file|new_fits_file|annotated_full)/(\\d+)(/calibration|/annotations)?");
    private final String apikey;
    private final Path work;
    private final Set<String> sessions = new HashSet<>();
    /** Submission N has the one job N, whose uploaded image is jobs.get(N-1), solved in its folder. */
    private final List<Path> jobs = new ArrayList<>();

    PlateSolvingServer(String apikey, Path work) {
        this.apikey = apikey;
        this.work = work;
    }

    public static void main(String[] args) throws IOException {
        PlateSolvingServer server = new PlateSolvingServer(args[1], Files.createTempDirectory("solver"));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Plate-solving stand-in at http://localhost:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Matcher m = JOB_PATH.matcher(path);
            int id = m.matches() ? Integer.parseInt(m.group(2)) : 0;
            if (path.equals("/api/login")) {
                login(exchange);
            } else if (path.equals("/api/upload/")) {
                upload(exchange);
            } else if (id >= 1 && id <= jobs.size()) {
                job(exchange, m.group(1) + (m.group(3) == null ? "" : m.group(3)), id);
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private void login(HttpExchange exchange) throws Exception {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject request = (JSONObject) new JSONParser().parse(
                URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"));
        JSONObject answer = new JSONObject();
        if (apikey.equals(request.get("apikey"))) {
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            answer.put("status", "success");
            answer.put("session", session);
        } else {
            answer.put("status", "error");
            answer.put("errormessage", "bad apikey");
        }
        sendJson(exchange, answer);
    }

    private void upload(HttpExchange exchange) throws Exception {
        FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
            public String getCharacterEncoding() {
                return null;
            }

            public int getContentLength() {
                return -1;
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        });
        String session = null;
        String name = null;
        byte[] image = null;
        while (items.hasNext()) {
            FileItemStream item = items.next();
            if (item.getFieldName().equals("request-json")) {
                session = (String) ((JSONObject) new JSONParser().parse(Streams.asString(item.openStream(), "UTF-8"))).get("session");
            } else if (item.getFieldName().equals("file")) {
                name = item.getName();
                image = item.openStream().readAllBytes();
            }
        }
        JSONObject answer = new JSONObject();
        if (!sessions.contains(session) || image == null) {
            answer.put("status", "error");
            answer.put("errormessage", "no session or no file");
            sendJson(exchange, answer);
            return;
        }
        Path dir = Files.createDirectories(work.resolve(String.valueOf(jobs.size() + 1)));
        String file = "image" + (name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')).toLowerCase());
        Files.write(dir.resolve(file), image);
        // solve-field runs to the end inside the upload request, so the reply and its subid come
        // only after solving. The public service answers an upload at once and solves the image
        // later in a queue.
        run(dir, "solve-field", "--overwrite", "--no-plots", "--cpulimit", "60", "--dir", ".", file);
        jobs.add(dir.resolve(file));
        answer.put("status", "success");
        answer.put("subid", jobs.size());
        answer.put("hash", String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(image))));
        sendJson(exchange, answer);
    }

    private void job(HttpExchange exchange, String call, int id) throws Exception {
        Path dir = jobs.get(id - 1).getParent();
        boolean solved = Files.exists(dir.resolve("image.solved"));
        JSONObject answer = new JSONObject();
        // Here a submission always lists exactly one job, numbered the same as the submission. On
        // the public service, a new submission can list no job until processing starts, and job
        // numbers are counted apart from submission numbers.
        if (call.equals("api/submissions")) {
            answer.put("jobs", list(id));
            answer.put("user", 1);
            answer.put("user_images", list(id));
        } else if (call.equals("api/jobs")) {
            // Only success or failure is ever reported here. The public service can also report a
            // job as still solving, which this server never does, because solving is already over
            // when the upload returns.
            answer.put("status", solved ? "success" : "failure");
        } else if (!solved) {
            send(exchange, 404, "Not solved".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        } else if (call.equals("api/jobs/calibration")) {
            Map<String, String> wcs = new HashMap<>();
            for (String line : new String(run(dir, "wcsinfo", "image.wcs"), StandardCharsets.UTF_8).split("\n")) {
                String[] pair = line.trim().split(" ", 2);
                if (pair.length == 2) wcs.put(pair[0], pair[1]);
            }
            double pixscale = Double.parseDouble(wcs.get("pixscale"));
            answer.put("ra", Double.parseDouble(wcs.get("ra_center")));
            answer.put("dec", Double.parseDouble(wcs.get("dec_center")));
            answer.put("orientation", Double.parseDouble(wcs.get("orientation")));
            answer.put("pixscale", pixscale);
            answer.put("parity", Double.parseDouble(wcs.get("parity")));
            answer.put("radius", Math.hypot(Double.parseDouble(wcs.get("imagew")), Double.parseDouble(wcs.get("imageh"))) * pixscale / 7200);
        } else if (call.equals("api/jobs/annotations")) {
            run(dir, "plot-constellations", "-w", "image.wcs", "-L", "-B", "-N", "-J");
            String json = Files.readString(dir.resolve("stderr"));
            JSONArray annotations = new JSONArray();
            for (Object o : (JSONArray) ((JSONObject) new JSONParser().parse(json.substring(json.indexOf('{')))).get("annotations")) {
                JSONObject found = (JSONObject) o;
                JSONObject annotation = new JSONObject();
                annotation.put("type", found.get("type"));
                annotation.put("names", found.get("names"));
                // Written as decimals whatever plot-constellations printed: the client reads them as Double.
                annotation.put("pixelx", ((Number) found.get("pixelx")).doubleValue());
                annotation.put("pixely", ((Number) found.get("pixely")).doubleValue());
                annotation.put("radius", found.containsKey("radius") ? ((Number) found.get("radius")).doubleValue() : 0.0);
                annotations.add(annotation);
            }
            answer.put("annotations", annotations);
        } else if (call.equals("annotated_full")) {
            Files.write(dir.resolve("image.pnm"), run(dir, "anytopnm", jobs.get(id - 1).getFileName().toString()));
            run(dir, "plot-constellations", "-w", "image.wcs", "-i", "image.pnm", "-p", "-o", "annotated.ppm", "-N", "-B", "-C");
            send(exchange, 200, run(dir, "pnmtojpeg", "annotated.ppm"), "image/jpeg");
            return;
        } else {
            String suffix = call.equals("wcs_file") ? "wcs" : call.equals("axy_file") ? "axy" : "new";
            send(exchange, 200, Files.readAllBytes(dir.resolve("image." + suffix)), "application/fits");
            return;
        }
        sendJson(exchange, answer);
    }

    private static JSONArray list(int id) {
        JSONArray array = new JSONArray();
        array.add(id);
        return array;
    }

    /** Runs a command in dir and returns what it wrote on its standard output; its errors are left in dir/stderr. */
    private static byte[] run(Path dir, String... command) throws IOException, InterruptedException {
        Path out = dir.resolve("stdout");
        new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(out.toFile())
                .redirectError(dir.resolve("stderr").toFile()).start().waitFor();
        return Files.readAllBytes(out);
    }

    private static void sendJson(HttpExchange exchange, JSONObject answer) throws IOException {
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
