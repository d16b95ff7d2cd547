/*
 * Runs JANClient end to end, as a user does: a child JVM in a temporary folder, talking over HTTP
 * to the local plate-solving server. The server is started once per class on a free port, and each
 * test writes its own config.properties before the run. Each test then checks the printed output
 * and the files left beside the image. A small proxy can sit in front of the server and rewrite
 * its submission replies, so the client can be tried on a submission that lists two jobs.
 */
package welrivo.net.client.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.server.PlateSolvingServer;

/** Runs the program as a user does, in a child JVM, against the plate-solving stand-in. */
public class JANClientTest {
    /**
     * These are the suffixes of the results written as orion.<suffix> beside the image. With
     * nofits=true only the two .csv ones are expected.
     */
    private static final String[] RESULTS = {"WCS.fits", "ANNOTATED_FULL.jpg", "AXY.fits", "NEW-IMAGE.fits", "annotations.csv", "calibration.csv"};
    private static int port;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed so that the server
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // main starts the HTTP server on its own threads and returns, so one server serves every
        // test in this JVM. Its apikey is the one that run writes into each config.
        PlateSolvingServer.main(new String[] {String.valueOf(port), "testkey"});
    }

    /** Runs JANClient in the temporary folder with the shipped settings, pointed at the stand-in and changed by settings. */
    private String run(String settings, String... args) throws Exception {
        Path dir = folder.getRoot().toPath();
        Properties config = new Properties();
        // The shipped settings are read by a path relative to the working directory, one folder
        // up, so the tests expect to run from the module folder.
        config.load(new FileReader("../config.properties"));
        config.setProperty("url", "http://localhost:" + port);
        config.setProperty("apikey", "testkey");
        config.setProperty("waitingTime", "300");
        // This is loaded last, so any key in settings replaces both the shipped value and the
        // three set above. For example, "apikey=wrong" replaces testkey, and a second url line
        // replaces the server's address.
        config.load(new StringReader(settings));
        config.store(new FileWriter(dir.resolve("config.properties").toFile()), null);
        Files.copy(Paths.get("../log4j.properties"), dir.resolve("log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), JANClient.class.getName()));
        command.addAll(Arrays.asList(args));
        // The child uses the same java and class path, and its working directory is the temporary
        // folder. It therefore reads the config written there, and relative image names resolve
        // there. Its error output is merged into the output captured.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading everything before waitFor returns only once the child closes its output. It also
        // keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    private Path image(String name) throws Exception {
        Path image = folder.getRoot().toPath().resolve(name);
        Files.copy(getClass().getResourceAsStream("/" + name), image);
        return image;
    }

    /** Starts a proxy of the stand-in whose submissions list their job twice, as a submission with two jobs does. */
    private static int twoJobProxy() throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + exchange.getRequestURI()).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            // Only POST requests, such as login and upload, carry a body. The body is forwarded
            // with its Content-Type, so the multipart boundary of an upload survives.
            if (exchange.getRequestMethod().equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                exchange.getRequestBody().transferTo(connection.getOutputStream());
            }
            byte[] body = connection.getInputStream().readAllBytes();
            if (exchange.getRequestURI().getPath().startsWith("/api/submissions/"))
                body = new String(body).replaceAll("\\[(\\d+)\\]", "[$1, $1]").getBytes();
            exchange.sendResponseHeaders(connection.getResponseCode(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        return proxy.getAddress().getPort();
    }

    @Test
    public void solvesOneImage() throws Exception {
        String output = run("", image("orion.jpg").toString());
        assertTrue(output, output.contains("Calibration of the image:"));
        for (String result : RESULTS)
            assertTrue(result, new File(folder.getRoot(), "orion." + result).length() > 0);
        String[] calibration = Files.readAllLines(folder.getRoot().toPath().resolve("orion.calibration.csv")).get(1).split(";");
        assertEquals(83.8, Double.parseDouble(calibration[4]), 0.1);
        assertEquals(-5.4, Double.parseDouble(calibration[5]), 0.1);
        assertTrue(Files.readString(folder.getRoot().toPath().resolve("orion.annotations.csv")).contains("\"NGC 1976 Orion Nebula"));
    }

    @Test
    public void getsTheResultsOfEachJobOfASubmission() throws Exception {
        image("orion.jpg");
        // The url given here is loaded after the server's address and so sends the client through
        // the proxy. Both listed jobs are the same job, so both write the same file name.
        String output = run("nofits=true\nurl=http://localhost:" + twoJobProxy(), "orion.jpg");
        // A limit of -1 keeps a trailing empty piece, so the number of pieces minus one counts
        // each occurrence, including one at the very end.
        assertEquals(output, 2, output.split("Calibration of the image:", -1).length - 1);
        assertTrue(new File(folder.getRoot(), "orion.calibration.csv").exists());
    }

    @Test
    public void noFitsLeavesOutTheFileDownloads() throws Exception {
        image("orion.jpg");
        run("nofits=true", "orion.jpg");
        for (String result : RESULTS)
            assertEquals(result, result.endsWith(".csv"), new File(folder.getRoot(), "orion." + result).exists());
    }

    @Test
    public void solvesEachImageOfATarWithAFolderAndSkipsEntriesOutsideTheOutputFolder() throws Exception {
        File tar = folder.newFile("images.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tar.toPath()))) {
            // The tar holds a file at the root, a directory entry, a file inside that directory,
            // and an entry whose path climbs out of the extraction folder.
            for (String name : new String[] {"orion.jpg", "sky/", "sky/pleiades.jpg", "../escape.jpg"}) {
                // Directory entries get no bytes. Other entries take the resource named by their
                // last path segment, and escape is read from orion.jpg.
                byte[] bytes = name.endsWith("/") ? new byte[0] : getClass().getResourceAsStream("/" + name.replaceAll(".*/", "").replace("escape", "orion")).readAllBytes();
                TarArchiveEntry entry = new TarArchiveEntry(name, true);
                entry.setSize(bytes.length);
                out.putArchiveEntry(entry);
                out.write(bytes);
                out.closeArchiveEntry();
            }
        }
        String output = run("", "images.tar");
        assertTrue(output, output.contains("outside of the output directory: ../escape.jpg"));
        // The escaping entry must not have been written into the temporary folder's parent.
        assertFalse(new File(folder.getRoot().getParentFile(), "escape.jpg").exists());
        List<String> rows = Files.readAllLines(folder.getRoot().toPath().resolve("output.csv"));
        // The two rows ahead of the image rows are not checked here. Each image row holds the name
        // as stored in the tar, a number, RA and Dec.
        assertEquals(4, rows.size());
        assertTrue(rows.get(2), rows.get(2).matches("orion\\.jpg,\\d+,83\\.8\\d*,-5\\.39\\d*"));
        assertTrue(rows.get(3), rows.get(3).matches("sky/pleiades\\.jpg,\\d+,56\\.7\\d*,24\\.1\\d*"));
        // Results of an image from a subfolder of the tar are written in that same subfolder.
        assertTrue(new File(folder.getRoot(), "sky/pleiades.ANNOTATED_FULL.jpg").exists());
    }

    @Test
    public void syncsTheTelescopeToTheImageCentreInHours() throws Exception {
        image("orion.jpg");
        String output = run("ascom=true\nnofits=true", "orion.jpg");
        Matcher synced = Pattern.compile("synced to RA (\\S+) h, Dec (\\S+) deg").matcher(output);
        assertTrue(output, synced.find());
        // The telescope takes right ascension in hours: 83.8 degrees / 15 degrees per hour gives
        // about 5.59 h. The matched line is the one the simulated driver prints on
        // SyncToCoordinates.
        assertEquals(83.8 / 15, Double.parseDouble(synced.group(1)), 0.01);
        assertEquals(-5.4, Double.parseDouble(synced.group(2)), 0.1);
    }

    @Test
    public void printsTheUsageWithoutAnExistingImage() throws Exception {
        // Both a run with no argument and a run with a file that does not exist must end with the
        // shutdown message.
        assertTrue(run("").contains("ERROR! JANClient is shutdown."));
        assertTrue(run("", "missing.jpg").contains("ERROR! JANClient is shutdown."));
    }

    @Test
    public void refusesAWrongApikey() throws Exception {
        image("orion.jpg");
        // The server answers a wrong apikey with status error and no session field.
        assertTrue(run("apikey=wrong", "orion.jpg").contains("The session is empty for the configured apikey."));
    }

    @Test
    public void givesUpOnAnImageThatDoesNotSolve() throws Exception {
        // A blank 800x600 grey image has nothing to match, so its job reports failure and no
        // calibration is written.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_BYTE_GRAY), "jpg", folder.newFile("blank.jpg"));
        String output = run("howManyTimes=3", "blank.jpg");
        assertTrue(output, output.contains("The job results are not reached."));
        assertFalse(new File(folder.getRoot(), "blank.calibration.csv").exists());
    }

    @Test
    public void stopsWhenTheOutputFolderIsMissing() throws Exception {
        image("orion.jpg");
        // The folder named by out does not exist in the temporary folder, so the client stops
        // before any upload.
        assertTrue(run("out=missing", "orion.jpg").contains("The directory out = missing does not exist."));
    }
}
