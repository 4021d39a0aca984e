// Stand-in replacement of the app's cloud server, written from the client's own code only.
package yunzhaistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yunzhaistub.Store.Account;
import yunzhaistub.Store.Note;

/**
 * The cloud on a loopback port. The client keeps its fixed hosts and reaches this server as its
 * HTTP proxy (http.proxyHost / http.proxyPort), so requests arrive with absolute URIs and are
 * routed on the path: POST .../yunzhai.so and .../verupgrade.so carry DSTP PDUs or, as JSON,
 * the channel commands 0x1001 and 0x1002; GET .../view?fid=HEX gives a stored file's bytes.
 * Started from the project root with
 * {@code mvn -q test-compile exec:java -Dexec.mainClass=yunzhaistub.CloudServer
 * -Dexec.classpathScope=test -Dexec.arguments=stubs/server/seed.json,8080}
 * (not -Dexec.args, which the build's aapt step would take as its own arguments).
 */
public final class CloudServer {
	private final HttpServer http;
	private final Store store;
	private final Dstp dstp;

	private CloudServer(String seed, int port) throws IOException {
		try {
			store = Store.load(seed);
		} catch (JSONException e) {
			throw new IOException("bad seed: " + e.getMessage(), e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		dstp = new Dstp(store, port());
		http.createContext("/", this::serve);
		http.start();
	}

	public static CloudServer start(String seedPath, int port) throws IOException {
		return new CloudServer(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8), port);
	}

	/** Port 0 picks a free port; see port(). */
	public static CloudServer start(InputStream seed, int port) throws IOException {
		return new CloudServer(new String(seed.readAllBytes(), StandardCharsets.UTF_8), port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Arguments: seed file path (default stubs/server/seed.json), port (default 8080). */
	public static void main(String[] args) throws Exception {
		CloudServer server = start(args.length > 0 ? args[0] : "stubs/server/seed.json",
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Stand-in cloud server on 127.0.0.1:" + server.port()
				+ "; run the client with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port());
		Thread.currentThread().join();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] reply = null;
			String type = "application/octet-stream";
			if ("POST".equals(ex.getRequestMethod())
					&& (path.endsWith("/yunzhai.so") || path.endsWith("/verupgrade.so"))) {
				byte[] req = ex.getRequestBody().readAllBytes();
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				synchronized (store) {
					if ((ct != null && ct.contains("json")) || (req.length > 0 && req[0] == '{')) {
						reply = json(req, natIp(ex)).toString().getBytes(StandardCharsets.UTF_8);
						type = "application/json; charset=utf-8";
					} else {
						reply = dstp.handle(req, natIp(ex));
					}
				}
			} else if ("GET".equals(ex.getRequestMethod()) && path.endsWith("/view")) {
				String fid = query(ex, "fid");
				synchronized (store) {
					reply = fid == null ? null : store.blobs.get(fid.toUpperCase());
					type = fid == null ? type : mime(fid.toUpperCase());
				}
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			ex.getResponseBody().write(reply);
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getQuery();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private String mime(String fid) {
		for (Account a : store.accounts.values()) {
			for (Store.FileDesc f : a.files) {
				if (Store.hex(f.fid).equals(fid)) {
					return f.mime;
				}
			}
		}
		return "application/octet-stream";
	}

	/** The caller's IPv4 address, first octet in the low byte as the client packs addresses. */
	private static int natIp(HttpExchange ex) {
		byte[] b = ex.getRemoteAddress().getAddress().getAddress();
		return b.length != 4 ? 0 : (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	// ---------------------------------------------------------------- JSON channels

	private JSONObject json(byte[] req, int natIp) throws JSONException {
		JSONObject q = new JSONObject(new String(req, StandardCharsets.UTF_8));
		long cmd = Long.decode(q.optString("Cmdid", "0"));
		Account caller = store.accounts.get(q.optLong("UID"));
		JSONObject r = new JSONObject();
		r.put("Cmdid", String.format("0x%08X", cmd | 0x80000000L));
		r.put("Seqid", q.optInt("Seqid"));
		r.put("Protover", q.optInt("Protover", 2));
		r.put("SessID", q.optLong("SessID"));
		r.put("NatIP", natIp);
		r.put("SyncNo", caller == null ? 0 : caller.syncNo);
		r.put("Status", Dstp.OK);
		if (cmd == 0x1001) {
			JSONArray list = new JSONArray();
			for (Store.Channel c : store.channels) {
				List<Object[]> items = items(c);
				long mtime = 0;
				for (Object[] item : items) {
					mtime = Math.max(mtime, ((Note) item[1]).mtime);
				}
				list.put(new JSONObject().put("ChnID", c.id).put("ChnName", c.name)
						.put("ChnMTime", date(mtime)).put("ChnItemNum", items.size()));
			}
			r.put("ChannelNum", list.length());
			r.put("ChannelList", list);
			return r;
		}
		Store.Channel channel = null;
		for (Store.Channel c : store.channels) {
			channel = c.id == q.optInt("ChnID", -1) ? c : channel;
		}
		if (cmd != 0x1002 || channel == null) {
			return r.put("Status", Dstp.PARA_INVALID);
		}
		List<Object[]> items = items(channel);
		int start = Math.max(0, Math.min(q.optInt("StartIndex"), items.size()));
		int end = (int) Math.min(items.size(), (long) start + Math.max(0, q.optInt("GetNum")));
		JSONArray list = new JSONArray();
		for (Object[] item : items.subList(start, end)) {
			Account a = (Account) item[0];
			Note n = (Note) item[1];
			list.put(new JSONObject().put("UID", a.uid).put("UName", a.name).put("CID", n.cid)
					.put("Title", n.title).put("Abstract", n.abs).put("FID", Store.hex(n.fid))
					.put("IconFID", Store.hex(n.thumb)).put("CTime", date(n.ctime))
					.put("MTime", date(n.mtime)).put("TermClass", n.create.cls)
					.put("TermType", n.create.type).put("SrcURL", n.srcUrl));
		}
		r.put("ChnItemTotal", items.size());
		r.put("StartIndex", start);
		r.put("ChnID", channel.id);
		r.put("ChnName", channel.name);
		r.put("ChnItemList", list);
		return r;
	}

	/** The channel's live notes with their owners, newest first. */
	private List<Object[]> items(Store.Channel c) {
		List<Object[]> items = new ArrayList<Object[]>();
		for (long cid : c.cids) {
			Object[] found = store.findNote(cid);
			if (found != null) {
				items.add(found);
			}
		}
		items.sort((x, y) -> Long.compare(((Note) y[1]).ctime, ((Note) x[1]).ctime));
		return items;
	}

	private static String date(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}
}
