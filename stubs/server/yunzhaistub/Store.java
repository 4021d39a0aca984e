// Stand-in replacement of the app's cloud server, written from the client's own code only.
package yunzhaistub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's whole state, held in memory and seeded from a JSON file. Records are never
 * dropped: a deletion keeps the record with its delete flag set, so a sync can pass it on.
 * Every change to an account's records raises the account's sync number and stamps the record.
 */
final class Store {

	static class Item implements Cloneable {
		long sync;
		byte deleted;
		long deleteDate;

		boolean live() {
			return deleted == 0;
		}

		Item copy() {
			try {
				return (Item) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static final class Dir extends Item {
		int did;
		String name;
		int pid;
	}

	static final class Tag extends Item {
		int tid;
		String name;
	}

	static final class Link extends Item {
		int tid;
		long cid;
	}

	/** The terminal that made or last changed a note: id, class, type, version, ip. */
	static final class Stamp {
		long tid;
		byte cls = 4;
		int type = 40000;
		long ver;
		int ip;
	}

	static final class Note extends Item {
		long cid;
		int did;
		Stamp create = new Stamp();
		Stamp update = new Stamp();
		long ctime, mtime;
		String title = "", author = "", abs = "", srcUrl = "", srcUname = "", srcAppDesc = "", location = "";
		byte[] thumb = new byte[16];
		byte[] fid = new byte[16];
		int srcType, lon, lat, alt, fileCount, mid, wordCount;
		long srcUid, srcCid, shareDate, totalSize, size;
		byte shareFlag;
	}

	static final class FileDesc extends Item {
		long cid;
		int cidx;
		byte[] fid = new byte[16];
		int mid, wordCount, width, height;
		String mime = "", title = "", fileName = "", srcUrl = "", creator = "";
		long size, ctime, mtime;
		byte attach = 1;
	}

	static final class Terminal {
		long tid;
		int ip, lineState;
		long ackSync;
		byte[] mac;
		String maker, model, os;
		List<String[]> apps;
	}

	static final class Account {
		long uid;
		String name, pass;
		long syncNo;
		final List<Dir> dirs = new ArrayList<Dir>();
		final List<Tag> tags = new ArrayList<Tag>();
		final List<Note> notes = new ArrayList<Note>();
		final List<Link> links = new ArrayList<Link>();
		final List<FileDesc> files = new ArrayList<FileDesc>();
		/** Terminal id by hardware id (hex). */
		final Map<String, Long> terminals = new LinkedHashMap<String, Long>();
	}

	static final class Channel {
		int id;
		String name;
		final List<Long> cids = new ArrayList<Long>();
	}

	static final class Update {
		String name, desc;
		long version, launchTime;
		byte[] data, md5;
	}

	final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	final Map<Long, Long> sessions = new LinkedHashMap<Long, Long>();
	final Map<Long, Terminal> terminals = new LinkedHashMap<Long, Terminal>();
	/** File contents by fid in upper-case hex. */
	final Map<String, byte[]> blobs = new LinkedHashMap<String, byte[]>();
	final List<Channel> channels = new ArrayList<Channel>();
	Update update;

	private final Random random = new Random();
	long nextUid = 1000, nextTid = 1, nextCid = 1000;
	int nextDid = 100, nextTagId = 100;

	// ---------------------------------------------------------------- records

	void touch(Account a, Item item) {
		item.sync = ++a.syncNo;
	}

	void remove(Account a, Item item) {
		item.deleted = 1;
		item.deleteDate = now();
		touch(a, item);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	Account byName(String name) {
		for (Account a : accounts.values()) {
			if (a.name.equals(name)) {
				return a;
			}
		}
		return null;
	}

	Account newAccount(String name, String pass) {
		Account a = new Account();
		a.uid = nextUid++;
		a.name = name;
		a.pass = pass;
		accounts.put(a.uid, a);
		return a;
	}

	/** The account behind a session, or null when the session is not this user's. */
	Account session(long uid, long session) {
		Long owner = sessions.get(session);
		return owner != null && owner == uid ? accounts.get(uid) : null;
	}

	long newSession(Account a) {
		long id;
		do {
			id = random.nextLong() & Long.MAX_VALUE;
		} while (id == 0 || sessions.containsKey(id));
		sessions.put(id, a.uid);
		return id;
	}

	/** The account's terminal for a hardware id, made on first sight. */
	Terminal terminal(Account a, byte[] hid) {
		String key = hex(hid);
		Long tid = a.terminals.get(key);
		if (tid == null) {
			Terminal t = new Terminal();
			t.tid = nextTid++;
			terminals.put(t.tid, t);
			a.terminals.put(key, t.tid);
			return t;
		}
		return terminals.get(tid);
	}

	Dir dir(Account a, int did) {
		for (Dir d : a.dirs) {
			if (d.did == did && d.live()) {
				return d;
			}
		}
		return null;
	}

	Tag tag(Account a, int tid) {
		for (Tag t : a.tags) {
			if (t.tid == tid && t.live()) {
				return t;
			}
		}
		return null;
	}

	Note note(Account a, long cid) {
		for (Note n : a.notes) {
			if (n.cid == cid && n.live()) {
				return n;
			}
		}
		return null;
	}

	Link link(Account a, int tid, long cid) {
		for (Link l : a.links) {
			if (l.tid == tid && l.cid == cid) {
				return l;
			}
		}
		return null;
	}

	FileDesc file(Account a, long cid, int cidx) {
		for (FileDesc f : a.files) {
			if (f.cid == cid && f.cidx == cidx && f.live()) {
				return f;
			}
		}
		return null;
	}

	int level(Account a, Dir d) {
		int level = 1;
		for (Dir p = dir(a, d.pid); p != null && level < 64; p = dir(a, p.pid)) {
			level++;
		}
		return level;
	}

	/** True when dir did lies at or under dir top. */
	boolean within(Account a, int did, int top) {
		for (Dir d = dir(a, did); d != null; d = dir(a, d.pid)) {
			if (d.did == top) {
				return true;
			}
		}
		return false;
	}

	/** Binds a tag to a note, bringing back a link deleted before. */
	void bind(Account a, int tid, long cid) {
		Link l = link(a, tid, cid);
		if (l == null) {
			l = new Link();
			l.tid = tid;
			l.cid = cid;
			a.links.add(l);
		} else if (l.live()) {
			return;
		}
		l.deleted = 0;
		l.deleteDate = 0;
		touch(a, l);
	}

	void removeNote(Account a, Note n) {
		remove(a, n);
		for (FileDesc f : a.files) {
			if (f.cid == n.cid && f.live()) {
				remove(a, f);
			}
		}
		for (Link l : a.links) {
			if (l.cid == n.cid && l.live()) {
				remove(a, l);
			}
		}
	}

	/** The note of any account with this cid, with its owner, or null. */
	Object[] findNote(long cid) {
		for (Account a : accounts.values()) {
			Note n = note(a, cid);
			if (n != null) {
				return new Object[] { a, n };
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A dotted version name packed into a long the way the client packs its own. */
	static long packVersion(String name) {
		String split[] = name.split("\\.");
		long version = Long.valueOf(split[3]);
		version |= (long) (Byte.valueOf(split[2]).byteValue()) << 16;
		version |= (long) (Byte.valueOf(split[1]).byteValue()) << 32;
		version |= (long) (Byte.valueOf(split[0]).byteValue()) << 48;
		return version;
	}

	/** The bytes a seed entry gives as "base64" or as UTF-8 "text". */
	static byte[] content(JSONObject o) throws JSONException {
		if (o.has("base64")) {
			return Base64.getDecoder().decode(o.getString("base64"));
		}
		return o.optString("text", "").getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- seed

	/**
	 * Reads the seed: {"accounts": [{uid, name, password, dirs: [{did, name, pid}], tags: [{tid,
	 * name}], notes: [{cid, did, title, author, abstract, srcUrl, ctime, termType, tags: [tid...], files:
	 * [{cidx, name, mime, text | base64}]}]}], "channels": [{id, name, notes: [cid...]}],
	 * "update": {versionName, description, text | base64}}. A file's fid is the MD5 of its bytes;
	 * cidx 1 is a note's main file and cidx 2 its thumbnail.
	 */
	static Store load(String json) throws JSONException {
		Store s = new Store();
		JSONObject root = new JSONObject(json);
		JSONArray accounts = root.optJSONArray("accounts");
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			JSONObject ja = accounts.getJSONObject(i);
			Account a = new Account();
			a.uid = ja.getLong("uid");
			a.name = ja.getString("name");
			a.pass = ja.getString("password");
			s.accounts.put(a.uid, a);
			s.nextUid = Math.max(s.nextUid, a.uid + 1);
			JSONArray dirs = ja.optJSONArray("dirs");
			for (int j = 0; dirs != null && j < dirs.length(); j++) {
				JSONObject o = dirs.getJSONObject(j);
				Dir d = new Dir();
				d.did = o.getInt("did");
				d.name = o.getString("name");
				d.pid = o.optInt("pid");
				a.dirs.add(d);
				s.touch(a, d);
				s.nextDid = Math.max(s.nextDid, d.did + 1);
			}
			JSONArray tags = ja.optJSONArray("tags");
			for (int j = 0; tags != null && j < tags.length(); j++) {
				JSONObject o = tags.getJSONObject(j);
				Tag t = new Tag();
				t.tid = o.getInt("tid");
				t.name = o.getString("name");
				a.tags.add(t);
				s.touch(a, t);
				s.nextTagId = Math.max(s.nextTagId, t.tid + 1);
			}
			JSONArray notes = ja.optJSONArray("notes");
			for (int j = 0; notes != null && j < notes.length(); j++) {
				s.loadNote(a, notes.getJSONObject(j));
			}
		}
		JSONArray channels = root.optJSONArray("channels");
		for (int i = 0; channels != null && i < channels.length(); i++) {
			JSONObject o = channels.getJSONObject(i);
			Channel c = new Channel();
			c.id = o.getInt("id");
			c.name = o.getString("name");
			JSONArray cids = o.getJSONArray("notes");
			for (int j = 0; j < cids.length(); j++) {
				c.cids.add(cids.getLong(j));
			}
			s.channels.add(c);
		}
		JSONObject up = root.optJSONObject("update");
		if (up != null) {
			Update u = new Update();
			u.name = up.getString("versionName");
			u.version = packVersion(u.name);
			u.desc = up.optString("description", "");
			u.launchTime = up.optLong("launchTime", now());
			u.data = content(up);
			u.md5 = md5(u.data);
			s.update = u;
		}
		return s;
	}

	private void loadNote(Account a, JSONObject o) throws JSONException {
		Note n = new Note();
		n.cid = o.getLong("cid");
		n.did = o.optInt("did");
		n.title = o.optString("title", "");
		n.author = o.optString("author", a.name);
		n.abs = o.optString("abstract", "");
		n.srcUrl = o.optString("srcUrl", "");
		n.create.type = o.optInt("termType", n.create.type);
		n.srcUid = a.uid;
		n.srcUname = a.name;
		n.ctime = n.mtime = o.optLong("ctime", now());
		nextCid = Math.max(nextCid, n.cid + 1);
		JSONArray files = o.optJSONArray("files");
		for (int k = 0; files != null && k < files.length(); k++) {
			JSONObject jf = files.getJSONObject(k);
			FileDesc f = new FileDesc();
			byte[] data = content(jf);
			f.cid = n.cid;
			f.cidx = jf.getInt("cidx");
			f.fid = md5(data);
			f.fileName = jf.optString("name", "");
			f.mime = jf.optString("mime", "application/octet-stream");
			f.mid = jf.optInt("mid");
			f.size = data.length;
			f.ctime = f.mtime = n.ctime;
			f.creator = a.name;
			blobs.put(hex(f.fid), data);
			a.files.add(f);
			touch(a, f);
			n.fileCount++;
			n.totalSize += data.length;
			if (f.cidx == 1) {
				n.fid = f.fid;
				n.size = data.length;
				n.mid = f.mid;
			} else if (f.cidx == 2) {
				n.thumb = f.fid;
			}
		}
		a.notes.add(n);
		touch(a, n);
		JSONArray tags = o.optJSONArray("tags");
		for (int k = 0; tags != null && k < tags.length(); k++) {
			bind(a, tags.getInt(k), n.cid);
		}
	}
}
