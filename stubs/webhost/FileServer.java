// Stand-in for the web host that downloads come from: a small HTTP file server on 127.0.0.1.
package webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the files of one folder: 200 with Content-Length, 206 with Content-Range for a
 * "Range: bytes=a-b" request (b clamped to the last byte, an open end meaning the last byte),
 * 404 for a missing file, and the whole body chunked, with no length, when the query holds
 * "chunked". Run: java stubs/webhost/FileServer.java FOLDER PORT
 */
public class FileServer {

    /**
     * Only a single "first-last" or open-ended range matches, so a suffix range such as
     * "bytes=-500" or a list of ranges gets the whole file with 200, as does any request whose
     * query holds "chunked". HTTP lets a server ignore Range this way, but a host that honors
     * suffix ranges would answer 206 instead.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final HttpServer server;
    public final File folder;

    public FileServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long from = 0;
            long to = file.length() - 1;
            String query = exchange.getRequestURI().getQuery();
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (query != null && query.contains("chunked")) {
                // a length of 0 makes the JDK server send the body chunked
                exchange.sendResponseHeaders(200, 0);
            } else if (matcher != null && matcher.matches()) {
                from = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(matcher.group(2)));
                }
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length());
                exchange.sendResponseHeaders(206, to - from + 1);
            } else {
                // -1 tells the JDK server that there is no body: Content-Length 0
                exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            }
            copy(file, from, to - from + 1, exchange.getResponseBody());
        }
    }

    private static void copy(File file, long from, long count, OutputStream out) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        FileServer host = new FileServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + host.folder.getAbsolutePath() + " at " + host.url(""));
    }
}
