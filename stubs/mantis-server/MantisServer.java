/*
 * Stand-in for the MantisBT SOAP web service, which cannot be had here: a small HTTP/SOAP server
 * on this machine that answers the three operations the bug-report client sends and stores what it
 * receives in a folder. It checks no password and writes no credentials.
 *
 * java stubs/mantis-server/MantisServer.java PORT FOLDER MAX_UPLOAD_BYTES PROJECT...
 */
package mantisserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MantisServer {
    private static final String[] ISSUE_FIELDS = {"category", "summary", "description",
        "additional_information", "os", "os_build", "platform", "version", "build"};
    private final Path folder;
    private final long maxUpload;
    private final List<String> projects;

    private MantisServer(Path folder, long maxUpload, List<String> projects) {
        this.folder = folder;
        this.maxUpload = maxUpload;
        this.projects = projects;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Long.parseLong(args[2]),
                Arrays.asList(args).subList(3, args.length));
        System.out.println("Mantis stand-in listening on " + server.getAddress());
    }

    /** Listens on localhost at the port, 0 for any free one; stop the returned server when done. */
    public static HttpServer start(int port, Path folder, long maxUpload, List<String> projects)
            throws IOException {
        Files.createDirectories(folder);
        MantisServer mantis = new MantisServer(folder, maxUpload, projects);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", mantis::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            Element call = children(child(doc.getDocumentElement(), "Body"), null).get(0);
            String operation = call.getLocalName();
            System.out.println("call: " + operation);
            BigInteger result;
            switch (operation) {
                case "mc_project_get_id_from_name":
                    result = BigInteger.valueOf(projects.indexOf(text(call, "project_name")) + 1);
                    break;
                case "mc_issue_add":
                    result = addIssue(child(call, "issue"));
                    break;
                case "mc_issue_attachment_add":
                    result = addAttachment(call);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operation " + operation);
            }
            body = "<ns1:" + operation + "Response xmlns:ns1=\"http://futureware.biz/mantisconnect\">"
                    + "<return xsi:type=\"xsd:integer\">" + result + "</return></ns1:" + operation + "Response>";
        } catch (Exception ex) {
            System.out.println("fault: " + ex.getMessage());
            status = 500;
            body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                    + String.valueOf(ex.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
                    + "</faultstring></soapenv:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private BigInteger addIssue(Element issue) throws IOException {
        String project = text(child(issue, "project"), "id");
        int projectId = Integer.parseInt(project);
        if (projectId < 1 || projectId > projects.size()) {
            throw new IllegalArgumentException("Project " + project + " not found");
        }
        // A new id is the lowest number with no issue folder, so a fresh store starts at 1 and a
        // removed folder's number is handed out again; MantisBT takes issue ids from its database
        // instead.
        int id = 1;
        while (Files.exists(issueFolder(id))) {
            id++;
        }
        StringBuilder lines = new StringBuilder("project_id: " + projectId + "\n");
        for (String field : ISSUE_FIELDS) {
            lines.append(field).append(": ").append(text(issue, field)).append('\n');
        }
        Element customFields = child(issue, "custom_fields");
        for (Element value : customFields == null ? List.<Element>of() : children(customFields, null)) {
            Element field = child(value, "field");
            lines.append("custom_field ").append(text(field, "id")).append(' ').append(text(field, "name"))
                    .append(": ").append(text(value, "value")).append('\n');
        }
        Files.createDirectories(issueFolder(id));
        Files.writeString(issueFolder(id).resolve("issue.txt"), lines);
        return BigInteger.valueOf(id);
    }

    private BigInteger addAttachment(Element call) throws IOException {
        Path issue = issueFolder(Integer.parseInt(text(call, "issue_id")));
        if (!Files.isDirectory(issue)) {
            throw new IllegalArgumentException("Issue " + text(call, "issue_id") + " not found");
        }
        byte[] content = Base64.getMimeDecoder().decode(text(call, "content"));
        if (content.length > maxUpload) {
            throw new IllegalStateException("Allowed memory size of " + maxUpload
                    + " bytes exhausted (tried to allocate " + content.length + " bytes)");
        }
        String name = Paths.get(text(call, "name")).getFileName().toString();
        Files.write(issue.resolve(name), content);
        Files.writeString(issue.resolve("issue.txt"), "attachment: " + name + " " + text(call, "file_type")
                + " " + content.length + "\n", StandardOpenOption.APPEND);
        // Always answers 1, where MantisBT answers with the new attachment's id.
        return BigInteger.ONE;
    }

    private Path issueFolder(int id) {
        return folder.resolve("issue-" + id);
    }

    /** The element children of parent, or only those of that name when name is not null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                result.add(deref((Element) n));
            }
        }
        return result;
    }

    /** The multiRef element that e's href points at, or e itself when it has none. */
    private static Element deref(Element e) {
        String href = e.getAttribute("href");
        NodeList refs = e.getOwnerDocument().getElementsByTagName("multiRef");
        for (int i = 0; !href.isEmpty() && i < refs.getLength(); i++) {
            if (href.equals("#" + ((Element) refs.item(i)).getAttribute("id"))) {
                return (Element) refs.item(i);
            }
        }
        return e;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent();
    }
}
