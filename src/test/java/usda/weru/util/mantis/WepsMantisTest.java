/*
 * Sends reports through WepsMantis to a MantisServer on a free loopback port and checks what the
 * server stored. Before each test a server starts with its own store folder, a 1000-byte upload
 * limit and one project. After each test the server stops and the frame is disposed. The tests
 * cover a send with files and a folder, the progress and Cancel behaviour including an interrupted
 * send, and the error dialogs for a bad URL, a closed port and an oversized upload.
 */
package usda.weru.util.mantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import com.sun.net.httpserver.HttpServer;
import mantisserver.MantisServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import usda.weru.util.UtilTest;

/** Sends reports through WepsMantis, as a bug-report frame does, to the Mantis stand-in. */
public class WepsMantisTest {

    /** WepsMantis reads these two fields from its frame's direct superclass. */
    public static class ReportFrameBase extends JFrame {
        public JProgressBar progressBar = new JProgressBar();
        public JButton JB_cancel = new JButton("Cancel");
    }

    public static class ReportFrame extends ReportFrameBase {
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets a fresh frame, which
     * stopServer disposes.
     */
    private final ReportFrame frame = new ReportFrame();
    private Path store;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        store = tmp.newFolder("store").toPath();
        // Port 0 takes any free port. The 1000-byte limit is what big.log's 2000 bytes exceed in
        // reportsErrorsInDialogs.
        server = MantisServer.start(0, store, 1000, List.of("triage"));
    }

    @After
    public void stopServer() {
        server.stop(0);
        frame.dispose();
    }

    private String url() {
        // The server's context is "/", so it answers on any path; only the port matters here.
        return "http://localhost:" + server.getAddress().getPort() + "/api/soap/mantisconnect.php";
    }

    private WepsMantis mantis(String url, boolean notify, File... files) {
        WepsMantis mantis = new WepsMantis(frame, url);
        mantis.setMantisData(data(notify, files));
        return mantis;
    }

    private WepsMantisData data(boolean notify, File... files) {
        WepsMantisData data = new WepsMantisData();
        data.user = "Alice";
        data.usrEmail = "alice@example.org";
        data.subject = "It broke";
        data.notify = notify;
        data.javaVer = "17";
        data.os = "Linux";
        data.osVer = "6.1";
        data.platform = "amd64";
        data.version = "1.5";
        data.buildNum = "42";
        DefaultListModel<String> list = new DefaultListModel<>();
        Arrays.stream(files).forEach(f -> list.addElement(f.getPath()));
        data.attachFiles = list;
        return data;
    }

    private File write(String name, String content) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creates missing parent folders, so nested names such as runs/a/b.dat can be written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private List<String> issue(int id) throws IOException {
        // A fresh store numbers its issues from 1, so a test's first successful send is issue 1.
        return Files.readAllLines(store.resolve("issue-" + id).resolve("issue.txt"));
    }

    @Test
    public void sendsTheIssueWithItsAttachments() throws Exception {
        File log = write("app.log", "log");
        File txt = write("notes.txt", "note");
        write("runs/a/b.dat", "data");
        assertTrue(mantis(url(), true, log, txt, new File(tmp.getRoot(), "runs")).sendMessage());

        List<String> issue = issue(1);
        // Thirteen lines are expected: project_id, then the server's nine issue fields in order,
        // then three custom fields. The description is absent from data, and the java version
        // appears as additional_information. notify true shows as Released.
        assertEquals(List.of("project_id: 1", "category: default", "summary: It broke",
                "description: no description", "additional_information: 17", "os: Linux", "os_build: 6.1",
                "platform: amd64", "version: 1.5", "build: 42", "custom_field 3 name: Alice",
                "custom_field 1 email: alice@example.org", "custom_field 2 Notification: Released"),
                issue.subList(0, 13));
        // 13 header lines plus one attachment line for each of the three uploads: app.log,
        // notes.txt and the zipped runs folder.
        assertEquals(16, issue.size());
        // Only the prefix is checked, because each attachment line ends with the MIME type and
        // byte count.
        assertTrue(issue.get(13).startsWith("attachment: app.log "));
        assertTrue(issue.get(14).startsWith("attachment: notes.txt "));
        assertEquals("log", Files.readString(store.resolve("issue-1/app.log")));
        assertEquals("note", Files.readString(store.resolve("issue-1/notes.txt")));
        // The folder arrives as a zip whose name is the second word of the last line. Its entries
        // start with runs/, the folder's own name.
        String zipName = issue.get(15).split(" ")[1];
        assertEquals(List.of("runs/a/b.dat"), UtilTest.entries(store.resolve("issue-1").resolve(zipName).toFile()));

        // The removals may come after sendMessage returns, so poll up to 100 times 50 ms (five
        // seconds) for notes.txt and the temporary zip to vanish. app.log must remain.
        File tempZip = new File(System.getProperty("java.io.tmpdir"), zipName);
        for (int i = 0; i < 100 && (txt.exists() || tempZip.exists()); i++) {
            Thread.sleep(50);
        }
        assertFalse(txt.exists());
        assertFalse(tempZip.exists());
        assertTrue(log.exists());
    }

    @Test
    public void showsProgressAndCancelsBeforeSending() throws Exception {
        List<Object> enabled = new ArrayList<>();
        // Records every change of Cancel's enabled property, in order.
        frame.JB_cancel.addPropertyChangeListener("enabled", e -> enabled.add(e.getNewValue()));
        assertTrue(mantis(url(), true).sendMessage());
        // An empty task run with invokeAndWait returns only after the events queued before it,
        // such as the progress text and Cancel changes, have run.
        EventQueue.invokeAndWait(() -> { });
        assertEquals("Sending...", frame.progressBar.getString());
        assertEquals(List.of(false, true), enabled);

        // With the interrupt flag already set, the send returns false and no second issue folder
        // appears.
        Thread.currentThread().interrupt();
        assertFalse(mantis(url(), true).sendMessage());
        assertFalse(Files.exists(store.resolve("issue-2")));

        // A frame without the progress bar and cancel button still sends.
        JFrame bare = new JFrame();
        WepsMantis plain = new WepsMantis(bare, url());
        plain.setMantisData(data(true));
        assertTrue(plain.sendMessage());
        bare.dispose();
    }

    /** Sends on another thread, checks and closes the error dialog, and returns what the send returned. */
    private boolean sendShowing(WepsMantis mantis, String title, String message) throws Exception {
        // The send runs on its own thread, so this thread stays free to find the dialog and close
        // it.
        FutureTask<Boolean> send = new FutureTask<>(mantis::sendMessage);
        new Thread(send).start();
        JDialog dialog = null;
        // Polls up to 200 times 50 ms (ten seconds). A sweep keeps the last showing JDialog it
        // finds.
        for (int i = 0; dialog == null && i < 200; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog = (JDialog) w;
                }
            }
        }
        assertNotNull("no dialog", dialog);
        assertEquals(title, dialog.getTitle());
        // JOptionPane's dialogs hold the option pane as the first component of their content pane.
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertTrue(pane.getMessage().toString(), pane.getMessage().toString().contains(message));
        // After the dialog closes, the send's result is awaited for at most ten seconds.
        EventQueue.invokeAndWait(dialog::dispose);
        return send.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void reportsErrorsInDialogs() throws Exception {
        // "nonsense" has no protocol, so it cannot be parsed as a URL.
        assertFalse(sendShowing(mantis("nonsense", true), "Malformed URL Error", "malformed"));

        int closedPort;
        // Binding port 0 and closing the socket yields a port on which nothing listens afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(sendShowing(mantis("http://localhost:" + closedPort + "/", true),
                "Mantis Connection Error", "Unable to connect"));

        File big = write("big.log", "x".repeat(2000));
        // The issue is filed before DefaultSubmitter uploads attachments, so the rejected
        // 2000-byte upload still leaves issue 1 stored.
        assertFalse(sendShowing(mantis(url(), false, big), "Mantis Connection Error", "File upload size too large"));
        // With notify false, the Notification field is sent as 0.
        assertTrue(issue(1).contains("custom_field 2 Notification: 0"));
    }
}
