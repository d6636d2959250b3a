package ddns;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DDNS server that util/DDNSHttpQuery asks (GET http://ddns.example/queryinfo.php?DevID=ID,
 * ddns.example mapped to 127.0.0.1 by stubs/hosts). It answers from a registry of device id -> address
 * and port that its starter fills with register(). The body starts with a UTF-8 byte-order mark, which
 * DDNSHttpQuery drops; an unknown id answers <result>Error</result>.
 */
public class DDNSServer {
	private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private final int port;
	private final Map<String, String[]> registry = new ConcurrentHashMap<String, String[]>();
	private HttpServer server;

	public DDNSServer(int port) {
		this.port = port;
	}

	public void register(String id, String ip, int mediaPort) {
		registry.put(id, new String[] { ip, String.valueOf(mediaPort) });
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/queryinfo.php", exchange -> {
			String[] entry = registry.get(devId(exchange.getRequestURI()));
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DDNS>\n"
					+ (entry == null ? "<result>Error</result>\n"
							: "<result>OK</result>\n<RemoteIP>" + entry[0] + "</RemoteIP>\n<MediaPort>" + entry[1]
									+ "</MediaPort>\n")
					+ "</DDNS>\n";
			byte[] text = xml.getBytes(StandardCharsets.UTF_8);
			byte[] body = new byte[BOM.length + text.length];
			System.arraycopy(BOM, 0, body, 0, BOM.length);
			System.arraycopy(text, 0, body, BOM.length, text.length);
			// No charset in the type: the client reads the body byte for byte, the mark as three characters.
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static String devId(URI uri) {
		String query = uri.getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("DevID=")) {
					return pair.substring("DevID=".length());
				}
			}
		}
		return "";
	}
}
