// Stand-in replacement of the app's cloud server, written from the client's own code only.
package yunzhaistub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import yunzhaistub.Store.Account;
import yunzhaistub.Store.Dir;
import yunzhaistub.Store.FileDesc;
import yunzhaistub.Store.Link;
import yunzhaistub.Store.Note;
import yunzhaistub.Store.Tag;
import yunzhaistub.Store.Terminal;

/**
 * Answers DSTP PDUs. A request is the header ApiHttpRequest.DefaultDstpPduHeader builds, then the
 * body the command's Api class writes; the answer is the response header the client parses, then
 * the body the Api class reads. Commands 0xF00 and 0xF01 use the short headers, need no session
 * and report through their own status (0xF00: 1 newer package, 0 current).
 */
final class Dstp {
	static final int OK = 0, PARA_INVALID = -200, ACCOUNT_EXIST = -101, ACCOUNT_NOT_EXIST = -102,
			PASSWORD_INCORRECT = -104, TERM_INFO_OPEN_FAILED = -105, SESSION_NOT_EXIST = -110,
			DIR_NAME_EXIST = -210, DIRID_NOT_EXIST = -211, PARENT_DIRID_NOT_EXIST = -212,
			CID_NOT_EXIST = -220, INFO_FILE_NOT_EXIST = -221, TAG_NAME_EXIST = -240,
			TAGID_NOT_EXIST = -241, CONTENT_NOT_ENOUGH = -300, CONTENT_NOT_CONSISTENT = -301;

	private final Store store;
	private final int port;

	/** One request's header, and the session and account its answer reports. */
	private static final class Req {
		int cmd, seq, natIp, type;
		long uid, session, tid, version;
		byte cls;
		byte[] hid = new byte[16];
		Account account;
	}

	private interface Row<T> {
		void write(T item) throws IOException;
	}

	Dstp(Store store, int port) {
		this.store = store;
		this.port = port;
	}

	byte[] handle(byte[] pdu, int natIp) {
		ByteBuffer in = ByteBuffer.wrap(pdu);
		Req r = new Req();
		r.natIp = natIp;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int status;
		boolean shortForm = false;
		try {
			in.getInt();
			r.cmd = in.getInt();
			r.seq = in.getInt();
			in.getChar();
			shortForm = r.cmd == 0xF00 || r.cmd == 0xF01;
			if (shortForm) {
				r.cls = in.get();
				r.type = in.getInt();
				r.version = in.getLong();
				r.tid = in.getLong();
				r.uid = in.getLong();
				r.session = in.getLong();
			} else {
				r.uid = in.getLong();
				r.session = in.getLong();
				in.get(r.hid);
				r.tid = in.getLong();
				r.cls = in.get();
				r.type = in.getInt();
				r.version = in.getLong();
			}
			status = run(r, in, new DataOutputStream(body));
		} catch (BufferUnderflowException e) {
			status = PARA_INVALID;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		byte[] b = status < 0 ? new byte[0] : body.toByteArray();
		ByteBuffer out = ByteBuffer.allocate((shortForm ? 18 : 38) + b.length);
		out.putInt(out.capacity()).putInt(r.cmd | 0x80000000).putInt(r.seq).putChar((char) 2);
		if (!shortForm) {
			out.putLong(r.session).putInt(r.natIp).putLong(r.account == null ? 0 : r.account.syncNo);
		}
		out.putInt(status).put(b);
		return out.array();
	}

	private int run(Req r, ByteBuffer in, DataOutputStream out) throws IOException {
		switch (r.cmd) {
		case 1:
			return register(r, in, out);
		case 2:
			return login(r, in, out);
		case 0xF00:
			return verCheck(r, out);
		case 0xF01:
			return verDown(in, out);
		}
		Account a = store.session(r.uid, r.session);
		if (a == null) {
			return SESSION_NOT_EXIST;
		}
		r.account = a;
		Terminal t = terminal(r, a);
		switch (r.cmd) {
		case 3: // keep alive: line state, local ip
			if (t == null) {
				return TERM_INFO_OPEN_FAILED;
			}
			t.lineState = in.getInt();
			t.ip = in.getInt();
			return OK;
		case 4: // logout: local ip
			in.getInt();
			store.sessions.remove(r.session);
			r.session = 0;
			return OK;
		case 5: {
			String current = str(in), fresh = str(in);
			if (!current.equals(a.pass)) {
				return PASSWORD_INCORRECT;
			}
			if (fresh.isEmpty()) {
				return PARA_INVALID;
			}
			a.pass = fresh;
			return OK;
		}
		case 16: // terminal info: ip, mac, manufacturer, model, os release
			if (t == null) {
				return TERM_INFO_OPEN_FAILED;
			}
			t.ip = in.getInt();
			t.mac = new byte[6];
			in.get(t.mac);
			t.maker = str(in);
			t.model = str(in);
			t.os = str(in);
			return OK;
		case 17: { // installed apps: name, version, package
			if (t == null) {
				return TERM_INFO_OPEN_FAILED;
			}
			List<String[]> apps = new ArrayList<String[]>();
			for (int i = in.getChar(); i > 0; i--) {
				apps.add(new String[] { str(in), str(in), str(in) });
			}
			t.apps = apps;
			return OK;
		}
		case 0x80:
			in.getLong();
			out.writeLong(a.syncNo);
			out.writeInt(a.dirs.size());
			out.writeInt(a.tags.size());
			out.writeInt(a.links.size());
			out.writeInt(a.notes.size());
			out.writeInt(a.files.size());
			return OK;
		case 130: {
			long acked = in.getLong();
			if (acked < 0 || acked > a.syncNo) {
				return PARA_INVALID;
			}
			if (t != null) {
				t.ackSync = acked;
			}
			return OK;
		}
		case 256:
			return dirList(a, in, out);
		case 257:
			return dirCreate(a, in, out);
		case 258:
			return dirDelete(a, in);
		case 259:
			return dirModify(a, in);
		case 260:
			return dirMove(a, in);
		case 261: { // move a note: cid, old did, new did
			Note n = store.note(a, in.getInt());
			int from = in.getInt(), to = in.getInt();
			if (n == null) {
				return CID_NOT_EXIST;
			}
			if (n.did != from) {
				return PARA_INVALID;
			}
			if (to != 0 && store.dir(a, to) == null) {
				return DIRID_NOT_EXIST;
			}
			n.did = to;
			store.touch(a, n);
			return OK;
		}
		case 0x110:
			return infoList(a, in, out);
		case 0x111:
			return fileList(a, in, out);
		case 0x112:
			return fileStore(a, in, out);
		case 275:
			return getFile(a, in, out);
		case 288:
			return tagList(a, in, out);
		case 289:
			return tagCreate(a, in, out);
		case 290: {
			Tag tag = store.tag(a, in.getInt());
			if (tag == null) {
				return TAGID_NOT_EXIST;
			}
			for (Link l : a.links) {
				if (l.tid == tag.tid && l.live()) {
					store.remove(a, l);
				}
			}
			store.remove(a, tag);
			out.writeLong(tag.sync);
			return OK;
		}
		case 291: {
			Tag tag = store.tag(a, in.getInt());
			String name = str(in);
			if (tag == null) {
				return TAGID_NOT_EXIST;
			}
			if (name.isEmpty()) {
				return PARA_INVALID;
			}
			Tag same = tagNamed(a, name);
			if (same != null && same != tag) {
				return TAG_NAME_EXIST;
			}
			tag.name = name;
			store.touch(a, tag);
			return OK;
		}
		case 0x130:
			return linkList(a, in, out);
		case 305:
		case 306: {
			int tid = in.getInt();
			long cid = in.getLong();
			if (store.tag(a, tid) == null) {
				return TAGID_NOT_EXIST;
			}
			if (store.note(a, cid) == null) {
				return CID_NOT_EXIST;
			}
			if (r.cmd == 305) {
				store.bind(a, tid, cid);
				return OK;
			}
			Link l = store.link(a, tid, cid);
			if (l == null || !l.live()) {
				return PARA_INVALID;
			}
			store.remove(a, l);
			return OK;
		}
		case 0x140:
			return putInfo(r, a, in, out);
		case 0x141:
			return putFileDesc(a, in, out);
		case 0x142:
			return putFile(a, in, out);
		case 0x143: // the client's modify commands send no fields yet: nothing to change
		case 324:
			return OK;
		case 0x145: {
			int deleted = 0;
			for (int i = in.getInt(); i > 0; i--) {
				Note n = store.note(a, in.getLong());
				if (n != null) {
					store.removeNote(a, n);
					deleted++;
				}
			}
			if (deleted == 0) {
				return CID_NOT_EXIST;
			}
			out.writeInt(deleted);
			return OK;
		}
		case 326:
			return fileDescDelete(a, in, out);
		case 328:
			return copyInfo(r, a, in, out);
		default:
			return PARA_INVALID;
		}
	}

	// ---------------------------------------------------------------- accounts

	private int register(Req r, ByteBuffer in, DataOutputStream out) throws IOException {
		String name = str(in), pass = str(in);
		if (name.isEmpty() || pass.isEmpty()) {
			return PARA_INVALID;
		}
		if (store.byName(name) != null) {
			return ACCOUNT_EXIST;
		}
		return loggedIn(r, store.newAccount(name, pass), 0, out);
	}

	private int login(Req r, ByteBuffer in, DataOutputStream out) throws IOException {
		in.get();
		String name = str(in);
		in.position(in.position() + 22);
		String pass = str(in);
		int ip = in.getInt();
		Account a = store.byName(name);
		if (a == null) {
			return ACCOUNT_NOT_EXIST;
		}
		if (!a.pass.equals(pass)) {
			return PASSWORD_INCORRECT;
		}
		return loggedIn(r, a, ip, out);
	}

	/** Opens a session and answers uid, tid, session, point, level, balance and resync flags. */
	private int loggedIn(Req r, Account a, int ip, DataOutputStream out) throws IOException {
		Terminal t = store.terminal(a, r.hid);
		t.ip = ip;
		r.account = a;
		r.session = store.newSession(a);
		out.writeLong(a.uid);
		out.writeLong(t.tid);
		out.writeLong(r.session);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(t.maker == null ? 1 : 0);
		out.writeByte(t.apps == null ? 1 : 0);
		return OK;
	}

	private Terminal terminal(Req r, Account a) {
		return a.terminals.containsValue(r.tid) ? store.terminals.get(r.tid) : null;
	}

	// ---------------------------------------------------------------- dirs

	private int dirList(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		byte type = in.get();
		int did = in.getInt();
		long since = in.getLong();
		int start = in.getInt(), num = in.getInt();
		Predicate<Dir> p;
		if (type == 1) {
			p = d -> true;
		} else if (type == 2) { // the dirs right under did
			p = d -> d.live() && d.pid == did;
		} else if (type == 3) {
			p = d -> d.sync > since;
		} else {
			return PARA_INVALID;
		}
		out.writeByte(type);
		rows(out, select(a.dirs, p), start, num, d -> {
			int infos = 0, dirs = 0;
			long size = 0;
			for (Note n : a.notes) {
				if (n.live() && n.did == d.did) {
					infos++;
					size += n.totalSize;
				}
			}
			for (Dir c : a.dirs) {
				dirs += c.live() && c.pid == d.did ? 1 : 0;
			}
			out.writeInt(d.did);
			item(out, d);
			str(out, d.name);
			out.writeInt(d.pid);
			out.writeInt(store.level(a, d));
			out.writeInt(infos);
			out.writeInt(dirs);
			out.writeLong(size);
		});
		return OK;
	}

	private int dirCreate(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		String name = str(in);
		int pid = in.getInt();
		if (name.isEmpty()) {
			return PARA_INVALID;
		}
		if (pid != 0 && store.dir(a, pid) == null) {
			return PARENT_DIRID_NOT_EXIST;
		}
		if (dirNamed(a, pid, name) != null) {
			return DIR_NAME_EXIST;
		}
		Dir d = new Dir();
		d.did = store.nextDid++;
		d.name = name;
		d.pid = pid;
		a.dirs.add(d);
		store.touch(a, d);
		out.writeInt(d.did);
		return OK;
	}

	/** Deletes the dir with the dirs under it; their notes move to the top (did 0). */
	private int dirDelete(Account a, ByteBuffer in) {
		int did = in.getInt();
		if (store.dir(a, did) == null) {
			return DIRID_NOT_EXIST;
		}
		List<Dir> gone = select(a.dirs, d -> d.live() && store.within(a, d.did, did));
		for (Dir d : gone) {
			for (Note n : a.notes) {
				if (n.live() && n.did == d.did) {
					n.did = 0;
					store.touch(a, n);
				}
			}
		}
		for (Dir d : gone) {
			store.remove(a, d);
		}
		return OK;
	}

	private int dirModify(Account a, ByteBuffer in) {
		Dir d = store.dir(a, in.getInt());
		String name = str(in);
		if (d == null) {
			return DIRID_NOT_EXIST;
		}
		if (name.isEmpty()) {
			return PARA_INVALID;
		}
		Dir same = dirNamed(a, d.pid, name);
		if (same != null && same != d) {
			return DIR_NAME_EXIST;
		}
		d.name = name;
		store.touch(a, d);
		return OK;
	}

	private int dirMove(Account a, ByteBuffer in) {
		Dir d = store.dir(a, in.getInt());
		int pid = in.getInt(), to = in.getInt();
		if (d == null) {
			return DIRID_NOT_EXIST;
		}
		if (d.pid != pid || (to != 0 && store.within(a, to, d.did))) {
			return PARA_INVALID;
		}
		if (to != 0 && store.dir(a, to) == null) {
			return PARENT_DIRID_NOT_EXIST;
		}
		if (dirNamed(a, to, d.name) != null) {
			return DIR_NAME_EXIST;
		}
		d.pid = to;
		store.touch(a, d);
		return OK;
	}

	private Dir dirNamed(Account a, int pid, String name) {
		for (Dir d : a.dirs) {
			if (d.live() && d.pid == pid && d.name.equals(name)) {
				return d;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- tags

	private int tagList(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		byte type = in.get();
		long cid = in.getLong(), since = in.getLong();
		int start = in.getInt(), num = in.getInt();
		Predicate<Tag> p;
		if (type == 1) {
			p = t -> true;
		} else if (type == 2) { // the tags bound to note cid
			p = t -> t.live() && linked(a, t.tid, cid);
		} else if (type == 3) {
			p = t -> t.sync > since;
		} else {
			return PARA_INVALID;
		}
		out.writeByte(type);
		out.writeLong(cid);
		rows(out, select(a.tags, p), start, num, t -> {
			int infos = 0;
			for (Link l : a.links) {
				infos += l.live() && l.tid == t.tid && store.note(a, l.cid) != null ? 1 : 0;
			}
			out.writeInt(t.tid);
			item(out, t);
			str(out, t.name);
			out.writeInt(infos);
		});
		return OK;
	}

	private int tagCreate(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		String name = str(in);
		long cid = in.getLong();
		if (name.isEmpty()) {
			return PARA_INVALID;
		}
		if (tagNamed(a, name) != null) {
			return TAG_NAME_EXIST;
		}
		if (cid != 0 && store.note(a, cid) == null) {
			return CID_NOT_EXIST;
		}
		Tag t = new Tag();
		t.tid = store.nextTagId++;
		t.name = name;
		a.tags.add(t);
		store.touch(a, t);
		if (cid != 0) {
			store.bind(a, t.tid, cid);
		}
		out.writeInt(t.tid);
		return OK;
	}

	private Tag tagNamed(Account a, String name) {
		for (Tag t : a.tags) {
			if (t.live() && t.name.equals(name)) {
				return t;
			}
		}
		return null;
	}

	private boolean linked(Account a, int tid, long cid) {
		Link l = store.link(a, tid, cid);
		return l != null && l.live();
	}

	private int linkList(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		byte type = in.get();
		int tid = in.getInt();
		long cid = in.getLong(), since = in.getLong();
		int start = in.getInt(), num = in.getInt();
		Predicate<Link> p;
		if (type == 0) {
			p = l -> true;
		} else if (type == 1) {
			p = l -> l.live() && l.tid == tid;
		} else if (type == 2) {
			p = l -> l.live() && l.cid == cid;
		} else if (type == 3) {
			p = l -> l.sync > since;
		} else {
			return PARA_INVALID;
		}
		out.writeByte(type);
		rows(out, select(a.links, p), start, num, l -> {
			out.writeInt(l.tid);
			out.writeLong(l.cid);
			item(out, l);
		});
		return OK;
	}

	// ---------------------------------------------------------------- notes

	private int infoList(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		byte type = in.get();
		int did = in.getInt(), tid = in.getInt();
		long cid = in.getLong(), since = in.getLong();
		int start = in.getInt(), num = in.getInt();
		Predicate<Note> p;
		if (type == 1 || type == 6) {
			p = n -> true;
		} else if (type == 2) {
			p = n -> n.live() && n.did == did;
		} else if (type == 3) {
			p = n -> n.live() && linked(a, tid, n.cid);
		} else if (type == 4) {
			p = n -> n.live() && n.cid == cid;
		} else if (type == 5) {
			p = n -> n.sync > since;
		} else {
			return PARA_INVALID;
		}
		out.writeByte(type);
		rows(out, select(a.notes, p), start, num, n -> {
			out.writeLong(n.cid);
			item(out, n);
			out.writeInt(n.did);
			stamp(out, n.create, n.ctime);
			stamp(out, n.update, n.mtime);
			str(out, n.title);
			str(out, n.author);
			str(out, n.abs);
			out.write(n.thumb);
			str(out, n.srcUrl);
			out.writeInt(n.srcType);
			out.writeLong(n.srcUid);
			str(out, n.srcUname);
			out.writeLong(n.srcCid);
			str(out, n.srcAppDesc);
			out.writeInt(n.lon);
			out.writeInt(n.lat);
			out.writeInt(n.alt);
			str(out, n.location);
			out.writeByte(n.shareFlag);
			out.writeLong(n.shareDate);
			out.writeInt(n.fileCount);
			out.writeLong(n.totalSize);
			out.write(n.fid);
			out.writeInt(n.mid);
			out.writeLong(n.size);
			out.writeInt(n.wordCount);
		});
		return OK;
	}

	private static void stamp(DataOutputStream out, Store.Stamp s, long time) throws IOException {
		out.writeLong(s.tid);
		out.writeByte(s.cls);
		out.writeInt(s.type);
		out.writeLong(s.ver);
		out.writeLong(time);
		out.writeInt(s.ip);
	}

	private Store.Stamp stamp(Req r) {
		Store.Stamp s = new Store.Stamp();
		Terminal t = store.terminals.get(r.tid);
		s.tid = r.tid;
		s.cls = r.cls;
		s.type = r.type;
		s.ver = r.version;
		s.ip = t == null ? 0 : t.ip;
		return s;
	}

	private int putInfo(Req r, Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		Note n = new Note();
		n.did = in.getInt();
		n.title = str(in);
		n.author = str(in);
		n.abs = str(in);
		n.thumb = fid(in);
		n.srcUrl = str(in);
		n.srcType = in.getInt();
		n.srcUid = in.getLong();
		n.srcUname = str(in);
		n.srcCid = in.getLong();
		n.srcAppDesc = str(in);
		n.lon = in.getInt();
		n.lat = in.getInt();
		n.alt = in.getInt();
		n.location = str(in);
		n.ctime = in.getLong();
		n.mtime = in.getLong();
		in.get(); // the client's own delete flag and date
		in.getLong();
		n.shareFlag = in.get();
		n.shareDate = in.getLong();
		n.fileCount = in.getInt();
		n.totalSize = in.getLong();
		n.fid = fid(in);
		n.mid = in.getInt();
		n.size = in.getLong();
		n.wordCount = in.getInt();
		if (n.did != 0 && store.dir(a, n.did) == null) {
			return DIRID_NOT_EXIST;
		}
		n.cid = store.nextCid++;
		n.create = stamp(r);
		n.update = stamp(r);
		a.notes.add(n);
		store.touch(a, n);
		out.writeLong(n.cid);
		return OK;
	}

	/** Copies a note of the account uid (or uname) into the caller's account, files included. */
	private int copyInfo(Req r, Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		in.getInt();
		long uid = in.getLong();
		String uname = str(in);
		long cid = in.getLong();
		Account src = store.accounts.get(uid);
		if (src == null) {
			src = store.byName(uname);
		}
		if (src == null) {
			return ACCOUNT_NOT_EXIST;
		}
		Note from = store.note(src, cid);
		if (from == null) {
			return CID_NOT_EXIST;
		}
		Note n = (Note) from.copy();
		n.cid = store.nextCid++;
		n.did = 0;
		n.srcUid = src.uid;
		n.srcUname = src.name;
		n.srcCid = from.cid;
		n.create = stamp(r);
		n.update = stamp(r);
		n.ctime = n.mtime = Store.now();
		a.notes.add(n);
		store.touch(a, n);
		for (FileDesc f : new ArrayList<FileDesc>(src.files)) {
			if (f.cid == from.cid && f.live()) {
				FileDesc c = (FileDesc) f.copy();
				c.cid = n.cid;
				a.files.add(c);
				store.touch(a, c);
			}
		}
		out.writeLong(n.cid);
		return OK;
	}

	// ---------------------------------------------------------------- files

	private int fileList(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		byte type = in.get();
		int did = in.getInt();
		long cid = in.getLong();
		int cidx = in.getInt();
		long since = in.getLong();
		int start = in.getInt(), num = in.getInt();
		Predicate<FileDesc> p;
		if (type == 1 || type == 6) {
			p = f -> true;
		} else if (type == 2) { // the files of the notes in did
			p = f -> f.live() && store.note(a, f.cid) != null && store.note(a, f.cid).did == did;
		} else if (type == 3) {
			p = f -> f.live() && f.cid == cid;
		} else if (type == 4) {
			p = f -> f.live() && f.cid == cid && f.cidx == cidx;
		} else if (type == 5) {
			p = f -> f.sync > since;
		} else {
			return PARA_INVALID;
		}
		out.writeByte(type);
		rows(out, select(a.files, p), start, num, f -> {
			out.writeLong(f.cid);
			out.writeInt(f.cidx);
			out.writeLong(f.sync);
			out.write(f.fid);
			out.writeByte(f.deleted);
			out.writeLong(f.deleteDate);
			out.writeInt(f.mid);
			str(out, f.mime);
			out.writeLong(f.size);
			out.writeInt(f.wordCount);
			str(out, f.title);
			str(out, f.fileName);
			str(out, f.srcUrl);
			str(out, f.creator);
			out.writeByte(f.attach);
			out.writeLong(f.ctime);
			out.writeLong(f.mtime);
			out.writeChar(f.width);
			out.writeChar(f.height);
			out.write(new byte[7 * 4]); // codecs, code rates, fps, duration
		});
		return OK;
	}

	private FileDesc file(Account a, long cid, int cidx, byte[] fid) {
		FileDesc f = store.file(a, cid, cidx);
		if (f == null) {
			for (FileDesc x : a.files) {
				if (x.live() && Arrays.equals(x.fid, fid)) {
					return x;
				}
			}
		}
		return f;
	}

	/** How much of a file the server holds: its length, and one piece when there is any. */
	private int fileStore(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		long cid = in.getLong();
		int cidx = in.getInt();
		FileDesc f = file(a, cid, cidx, fid(in));
		if (f == null) {
			return INFO_FILE_NOT_EXIST;
		}
		byte[] held = store.blobs.get(Store.hex(f.fid));
		out.writeLong(f.cid);
		out.writeInt(f.cidx);
		out.write(f.fid);
		out.writeLong(held == null ? 0 : held.length);
		out.writeInt(held == null || held.length == 0 ? 0 : 1);
		return OK;
	}

	private int getFile(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		long cid = in.getLong();
		int cidx = in.getInt();
		FileDesc f = file(a, cid, cidx, fid(in));
		long offset = in.getLong(), length = in.getLong();
		if (f == null) {
			return INFO_FILE_NOT_EXIST;
		}
		byte[] held = store.blobs.get(Store.hex(f.fid));
		if (held == null || offset < 0 || offset > held.length) {
			return CONTENT_NOT_ENOUGH;
		}
		int n = (int) (length <= 0 ? held.length - offset : Math.min(length, held.length - offset));
		out.writeLong(f.cid);
		out.writeInt(f.cidx);
		out.write(f.fid);
		out.writeLong(offset);
		out.writeLong(n);
		out.write(held, (int) offset, n);
		return OK;
	}

	private int putFileDesc(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		List<FileDesc> got = new ArrayList<FileDesc>();
		for (int i = in.getInt(); i > 0; i--) {
			FileDesc f = new FileDesc();
			f.cid = in.getLong();
			f.cidx = in.getInt();
			in.getLong(); // the client's own sync number
			f.fid = fid(in);
			f.mid = in.getInt();
			f.mime = str(in);
			f.size = in.getLong();
			f.wordCount = in.getInt();
			f.title = str(in);
			f.fileName = str(in);
			f.srcUrl = str(in);
			f.creator = str(in);
			f.attach = in.get();
			f.ctime = in.getLong();
			f.mtime = in.getLong();
			in.get(); // the client's own delete flag and date, and a closing byte
			in.getLong();
			in.get();
			if (store.note(a, f.cid) == null) {
				return CID_NOT_EXIST;
			}
			got.add(f);
		}
		out.writeInt(got.size());
		for (FileDesc f : got) {
			FileDesc old = store.file(a, f.cid, f.cidx);
			if (old != null) {
				store.remove(a, old);
			}
			a.files.add(f);
			store.touch(a, f);
			out.writeLong(f.cid);
			out.writeInt(f.cidx);
			out.writeLong(f.sync);
			out.write(f.fid);
			// 1 when the server already holds these bytes
			out.writeByte(store.blobs.containsKey(Store.hex(f.fid)) ? 1 : 0);
		}
		return OK;
	}

	/** Writes the bytes at offset, keeping what lies before it and ending the file after them. */
	private int putFile(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		long cid = in.getLong();
		int cidx = in.getInt();
		byte[] fid = fid(in);
		long offset = in.getLong(), length = in.getLong();
		byte[] data = new byte[in.remaining()];
		in.get(data);
		FileDesc f = store.file(a, cid, cidx);
		if (f == null || !Arrays.equals(f.fid, fid)) {
			return INFO_FILE_NOT_EXIST;
		}
		if (data.length != length) {
			return CONTENT_NOT_CONSISTENT;
		}
		byte[] held = store.blobs.get(Store.hex(fid));
		held = held == null ? new byte[0] : held;
		if (offset < 0 || offset > held.length) {
			return CONTENT_NOT_ENOUGH;
		}
		byte[] blob = Arrays.copyOf(held, (int) offset + data.length);
		System.arraycopy(data, 0, blob, (int) offset, data.length);
		store.blobs.put(Store.hex(fid), blob);
		store.touch(a, f);
		out.writeLong(offset);
		out.writeLong(length);
		return OK;
	}

	/** Deletes the listed files (cidx values) of a note, or all of them when the list is empty. */
	private int fileDescDelete(Account a, ByteBuffer in, DataOutputStream out) throws IOException {
		long cid = in.getLong();
		int count = in.getInt();
		if (store.note(a, cid) == null) {
			return CID_NOT_EXIST;
		}
		List<FileDesc> gone = new ArrayList<FileDesc>();
		if (count == 0) {
			gone = select(a.files, f -> f.live() && f.cid == cid);
		}
		for (int i = 0; i < count; i++) {
			FileDesc f = store.file(a, cid, in.getInt());
			if (f == null) {
				return INFO_FILE_NOT_EXIST;
			}
			gone.add(f);
		}
		for (FileDesc f : gone) {
			store.remove(a, f);
		}
		out.writeLong(cid);
		out.writeInt(gone.size());
		return OK;
	}

	// ---------------------------------------------------------------- update package

	private int verCheck(Req r, DataOutputStream out) throws IOException {
		Store.Update u = store.update;
		if (u == null || r.version >= u.version) {
			return 0;
		}
		out.writeInt(0x0100007F); // 127.0.0.1, first octet in the low byte
		out.writeChar(port);
		out.writeLong(u.version);
		str(out, u.name);
		out.writeLong(u.launchTime);
		str(out, u.desc);
		out.writeInt(1);
		out.writeInt(u.data.length);
		out.write(u.md5);
		out.writeInt(0);
		return 1;
	}

	private int verDown(ByteBuffer in, DataOutputStream out) throws IOException {
		long version = in.getLong();
		byte[] fid = fid(in);
		int start = in.getInt(), length = in.getInt();
		Store.Update u = store.update;
		if (u == null || !Arrays.equals(fid, u.md5)) {
			return INFO_FILE_NOT_EXIST;
		}
		if (version != u.version || start < 0 || start > u.data.length) {
			return PARA_INVALID;
		}
		int n = length <= 0 ? u.data.length - start : Math.min(length, u.data.length - start);
		out.writeLong(u.version);
		out.writeInt(start);
		out.writeInt(n);
		out.write(u.data, start, n);
		return OK;
	}

	// ---------------------------------------------------------------- wire helpers

	private static String str(ByteBuffer in) {
		byte[] b = new byte[in.getChar()];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] fid(ByteBuffer in) {
		byte[] b = new byte[16];
		in.get(b);
		return b;
	}

	private static void str(DataOutputStream out, String s) throws IOException {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		out.writeChar(b.length);
		out.write(b);
	}

	/** The sync number, delete flag and delete date every listed record carries. */
	private static void item(DataOutputStream out, Store.Item item) throws IOException {
		out.writeLong(item.sync);
		out.writeByte(item.deleted);
		out.writeLong(item.deleteDate);
	}

	private static <T> List<T> select(List<T> all, Predicate<T> p) {
		List<T> sel = new ArrayList<T>();
		for (T t : all) {
			if (p.test(t)) {
				sel.add(t);
			}
		}
		return sel;
	}

	/**
	 * Writes total, start index and returned count, then the page of rows asked for, cut to at
	 * most the system property yunzhai.pageSize rows when that is set, as a server paging its
	 * lists answers.
	 */
	private static <T> void rows(DataOutputStream out, List<T> sel, int start, int num, Row<T> row)
			throws IOException {
		int from = Math.max(0, Math.min(start, sel.size()));
		num = Math.min(num, Integer.getInteger("yunzhai.pageSize", Integer.MAX_VALUE));
		int to = num <= 0 ? from : (int) Math.min(sel.size(), (long) from + num);
		out.writeInt(sel.size());
		out.writeInt(start);
		out.writeInt(to - from);
		for (T t : sel.subList(from, to)) {
			row.write(t);
		}
	}
}
