# Core of the backend stand-in: HTTP handling, the record store and the reply/record helpers.
import hashlib, json, os, re, sqlite3, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROUTES = {}          # (label or None, path) -> handler(req)
NUSERS = NCOLUMNS = 30
DOMAIN_RE = re.compile(r'^[uc][0-9]+$')


def route(path, *labels):
	def deco(fn):
		for label in (labels or (None,)):
			ROUTES[(label, path)] = fn
		return fn
	return deco


# ---- Encode (torsalor.up.util.Encode) ----
def uenc(s):
	return urllib.parse.quote('' if s is None else str(s), safe="-_.!~*'()")

def enc(s):
	s = '' if s is None else str(s)
	return uenc(s.replace("'", '___singlequotes___').replace('+', '___plus___'))

def dec(s):
	s = urllib.parse.unquote(s or '')
	return s.replace('___plus___', '+').replace('___singlequotes___', "'")

SAFE = re.compile(r'^[A-Za-z0-9 _.:/,\-\[\]@#()!~*|]*$')

def val(v):
	"""A record value: raw when decoding cannot change it, else Encode.encode'd."""
	if v is None: return ''
	if isinstance(v, bool): v = 'true' if v else 'false'
	v = str(v)
	return v if SAFE.match(v) and '___' not in v else enc(v)

def line(d, uri=()):
	return ''.join('%s=%s;' % (k, uenc(v) if k in uri else val(v)) for k, v in d.items())

def lines(rows, uri=()):
	return '\r\n'.join(line(r, uri) for r in rows)

def now():
	return time.strftime('%Y-%m-%d %H:%M:%S')

def md5(s):
	return hashlib.md5(s.encode('utf-8')).hexdigest()

def ival(v, default=0):
	try: return int(float(v))
	except (TypeError, ValueError): return default

def fval(v, default=0.0):
	try: return float(v)
	except (TypeError, ValueError): return default


# ---- store: one table of JSON records, kind + id ----
class Store:
	def __init__(self, path):
		self.db = sqlite3.connect(os.path.join(path, 'store.db'), check_same_thread=False)
		self.lock = threading.RLock()
		self.db.execute('CREATE TABLE IF NOT EXISTS rec (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, data TEXT)')
		self.db.commit()

	def add(self, kind, **fields):
		with self.lock:
			cur = self.db.execute('INSERT INTO rec (kind, data) VALUES (?, ?)', (kind, '{}'))
			fields = dict(id=cur.lastrowid, **{k: v for k, v in fields.items() if k != 'id'})
			self.db.execute('UPDATE rec SET data=? WHERE id=?', (json.dumps(fields), cur.lastrowid))
			self.db.commit()
			return fields

	def get(self, kind, rid):
		with self.lock:
			row = self.db.execute('SELECT data FROM rec WHERE kind=? AND id=?', (kind, ival(rid, -1))).fetchone()
			return json.loads(row[0]) if row else None

	def put(self, kind, rec):
		with self.lock:
			self.db.execute('UPDATE rec SET data=? WHERE kind=? AND id=?', (json.dumps(rec), kind, rec['id']))
			self.db.commit()
			return rec

	def update(self, kind, rid, **fields):
		with self.lock:
			rec = self.get(kind, rid)
			if rec is None: return None
			rec.update(fields)
			return self.put(kind, rec)

	def delete(self, kind, rid):
		with self.lock:
			self.db.execute('DELETE FROM rec WHERE kind=? AND id=?', (kind, ival(rid, -1)))
			self.db.commit()

	def find(self, kind, pred=None, **eq):
		"""Records of a kind, newest first, that hold the given field values and pass pred."""
		with self.lock:
			rows = [json.loads(r[0]) for r in self.db.execute('SELECT data FROM rec WHERE kind=? ORDER BY id DESC', (kind,))]
		return [r for r in rows if all(str(r.get(k)) == str(v) for k, v in eq.items()) and (pred is None or pred(r))]

	def one(self, kind, **eq):
		rows = self.find(kind, **eq)
		return rows[0] if rows else None


def page(req, rows, n=20, key='id'):
	"""Newest-first paging by lastid (items after the last one held)."""
	last = req.q.get('lastid', '')
	if last != '':
		lv = ival(last, None) if key == 'id' else last
		if lv is None: return rows[:n]
		rows = [r for r in rows if (ival(r.get(key)) < lv if key == 'id' else str(r.get(key)) < lv)]
	return rows[:n]


# ---- request ----
class Req:
	def __init__(self, handler, body):
		self.h = handler
		self.store = handler.server.store
		self.base = handler.server.base
		self.host = (handler.headers.get('Host') or '').split(':')[0].lower()
		self.label = self.host.split('.')[0]
		u = urllib.parse.urlsplit(handler.path)
		self.path = u.path
		self.raw = {}
		for part in u.query.split('&'):
			if part:
				k, _, v = part.partition('=')
				self.raw.setdefault(urllib.parse.unquote(k), v)
		self.q = {k: dec(v) for k, v in self.raw.items()}
		self.body = body
		self.files = []
		ctype = handler.headers.get('Content-Type') or ''
		if body and 'multipart' in ctype:
			m = re.search(r'boundary=("?)([^";]+)\1', ctype)
			self.parse_multipart(body, (m.group(2) if m else '*****').encode())
		elif body and 'form-urlencoded' in ctype:
			for part in body.decode('utf-8', 'replace').split('&'):
				k, _, v = part.partition('=')
				self.q[urllib.parse.unquote_plus(k)] = dec(urllib.parse.unquote_plus(v))

	def parse_multipart(self, body, boundary):
		# Lenient: fields-only bodies have no closing delimiter; every part may end with CRLF.
		for piece in (b'\r\n' + body).split(b'\r\n--' + boundary):
			if not piece.startswith(b'\r\n'): continue
			head, sep, data = piece[2:].partition(b'\r\n\r\n')
			if not sep: continue
			if data.endswith(b'\r\n'): data = data[:-2]
			head = head.decode('utf-8', 'replace')
			name = re.search(r'name="([^"]*)"', head)
			fname = re.search(r'filename="([^"]*)"', head)
			if fname:
				self.files.append((name.group(1) if name else 'file', os.path.basename(fname.group(1)) or 'file', data))
			elif name:
				self.raw[name.group(1)] = data.decode('utf-8', 'replace')
				self.q[name.group(1)] = dec(self.raw[name.group(1)])

	@property
	def uid(self):
		return ival(self.q.get('id'), 0)

	def me(self):
		return self.store.get('user', self.uid)


class Handler(BaseHTTPRequestHandler):
	server_version = 'stand-in'

	def log_message(self, fmt, *args):
		if self.server.verbose: super().log_message(fmt, *args)

	def read_body(self):
		if 'chunked' in (self.headers.get('Transfer-Encoding') or '').lower():
			out = b''
			while True:
				size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
				if size == 0:
					while self.rfile.readline() not in (b'\r\n', b'\n', b''): pass
					return out
				out += self.rfile.read(size)
				self.rfile.readline()
		n = int(self.headers.get('Content-Length') or 0)
		return self.rfile.read(n) if n else b''

	def handle_any(self):
		req = Req(self, self.read_body() if self.command == 'POST' else b'')
		label = 'dom' if DOMAIN_RE.match(req.label) else req.label
		fn = ROUTES.get((label, req.path)) or ROUTES.get((None, req.path))
		if fn is None:       # path families: /files/f/<id>/<name>, /_IMG/<f>, /c/<id>, /q/<id> ...
			fn = next((f for (lab, p), f in ROUTES.items() if p.endswith('/') and req.path.startswith(p) and lab in (None, label)), None)
		if fn is None:
			self.reply(b'', 404)
			return
		try:
			out = fn(req)
		except Exception as e:
			import traceback; traceback.print_exc()
			out = 'Error:' + str(e)
		if isinstance(out, tuple): self.reply(*out)
		else: self.reply(out)

	def reply(self, body, status=200, ctype='text/plain; charset=utf-8'):
		if isinstance(body, str): body = body.encode('utf-8')
		self.send_response(status)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.send_header('Connection', 'close')
		self.end_headers()
		if self.command != 'HEAD': self.wfile.write(body)
		self.close_connection = True

	do_GET = do_POST = do_HEAD = handle_any


def serve(port, store, base, verbose, ssl_ctx=None):
	srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
	srv.daemon_threads = True
	srv.store, srv.base, srv.verbose = store, base, verbose
	# the handshake waits for the handler thread, so one stalled client cannot hold up accept()
	if ssl_ctx: srv.socket = ssl_ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
	threading.Thread(target=srv.serve_forever, daemon=True).start()
	return srv
