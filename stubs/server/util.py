# Stand-in endpoints of torsalor.up.util and the shared file service: uploads (multipart files to files/upload.php,
# answered "_OK_" and the stored files' URLs, comma-separated), stored files, thumbnail.php, the web-file list,
# resources.js, item/asset files, the manager's toc/tiq/components XML, and plain stand-ins for map images,
# external pages and the APK download.
import io, os, random, re, struct, zlib, urllib.parse
from core import route, line, lines, page, now, ival, enc

try:                                        # Pillow (Debian python3-pil); without it thumbnail.php serves the original
	from PIL import Image
except ImportError:
	import sys
	sys.path.append('/usr/lib/python3/dist-packages')     # python3-pil when python3 is not the Debian build
	try:
		from PIL import Image
	except ImportError:
		Image = None
	sys.path.remove('/usr/lib/python3/dist-packages')

MIME = {'jpg': 'image/jpeg', 'jpeg': 'image/jpeg', 'png': 'image/png', 'gif': 'image/gif', 'mp3': 'audio/mpeg',
	'mp4': 'video/mp4', 'amr': 'audio/amr', 'txt': 'text/plain; charset=utf-8', 'html': 'text/html; charset=utf-8'}


def mime(name):
	return MIME.get(name.rsplit('.', 1)[-1].lower(), 'application/octet-stream')


def files_dir(req):
	d = os.path.join(req.base, 'files')
	os.makedirs(d, exist_ok=True)
	return d


def safe_name(name):
	return re.sub(r'[^A-Za-z0-9._-]', '_', os.path.basename(name)) or 'file'


@route('/files/upload.php')
def upload(req):
	if not req.files: return 'Error:No file.'
	s, out = req.store, []
	for _, fname, data in req.files:
		name = safe_name(fname)
		f = s.add('file', user_id=req.uid, name=name, type=req.q.get('type', ''), cover=req.q.get('cover', ''),
			length=len(data), ext=name.rsplit('.', 1)[-1].lower() if '.' in name else '', create_date=now())
		with open(os.path.join(files_dir(req), str(f['id'])), 'wb') as fp: fp.write(data)
		host = req.host if req.host.endswith('.upapp.example') else '%s.upapp.example' % (req.q.get('domain') or 'u1')
		f = s.update('file', f['id'], path='http://%s/files/f/%d/%s' % (host, f['id'], name))
		out.append(f['path'])
	return '_OK_' + ','.join(out)


def stored(req, fid):
	f = req.store.get('file', fid)
	p = os.path.join(files_dir(req), str(ival(fid)))
	return (f, p) if f and os.path.exists(p) else (None, None)


@route('/files/f/')
def serve_file(req):
	m = re.match(r'^/files/f/(\d+)/', req.path)
	f, p = stored(req, m.group(1) if m else 0)
	if f is None: return '', 404
	with open(p, 'rb') as fp: return fp.read(), 200, mime(f['name'])


@route('/files/files.php')
def file_list(req):
	keys = ('id', 'name', 'path', 'cover', 'length', 'type', 'ext', 'create_date')
	rows = req.store.find('file', lambda f: not req.q.get('ext') or f.get('ext') == req.q['ext'].lower(), user_id=req.uid)
	return lines({k: f.get(k, '') for k in keys} for f in page(req, rows))


@route('/files/file_delete.php')
def file_delete(req):
	f, p = stored(req, req.q.get('file_id'))
	if f is None or f['user_id'] != req.uid: return 'Error:No such file.'
	os.remove(p)
	req.store.delete('file', f['id'])
	return '_OK_'


def fetch_local(req, url):
	"""Bytes of an image this server stores (uploaded or item/asset file), else None."""
	path = urllib.parse.urlsplit(url).path
	m = re.match(r'^/files/f/(\d+)/', path)
	if m:
		f, p = stored(req, m.group(1))
	else:
		p = item_path(req, path)
	if p and os.path.exists(p):
		with open(p, 'rb') as fp: return fp.read()
	return None


@route('/thumbnail.php')
def thumbnail(req):
	url = req.q.get('path', '')
	data = fetch_local(req, url)
	if data is None: return '', 404
	size = ival(req.q.get('size') or req.q.get('bound'), 128)
	if Image is None: return data, 200, mime(url)       # no image library: the original is served
	try:
		im = Image.open(io.BytesIO(data))
		fmt = 'PNG' if im.format == 'PNG' else 'JPEG'
		if max(im.size) > size: im.thumbnail((size, size))
		if fmt == 'JPEG' and im.mode not in ('RGB', 'L'): im = im.convert('RGB')
		out = io.BytesIO()
		im.save(out, fmt)
		return out.getvalue(), 200, 'image/png' if fmt == 'PNG' else 'image/jpeg'
	except Exception:
		return data, 200, mime(url)


def png(w, h, rgb):
	"""A plain one-colour PNG (stand-in for map images and random awards)."""
	raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
	def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
		chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


@route('/staticimage')
def map_image(req):
	return png(min(ival(req.q.get('width'), 640), 1024), min(ival(req.q.get('height'), 480), 1024), (0xdd, 0xe6, 0xd5)), 200, 'image/png'


@route('/geocoder')
def map_page(req):
	return ('<html><body><p>%s</p></body></html>' % req.q.get('address', '').replace('<', '&lt;'), 200, 'text/html; charset=utf-8')


@route('/random.php')
def awards_random(req):
	imgs = [f for f in req.store.find('file') if f.get('ext') in ('jpg', 'jpeg', 'png')]
	if imgs:
		data = fetch_local(req, random.choice(imgs)['path'])
		if data: return data, 200, 'image/jpeg'
	return png(128, 128, [random.randint(0, 255) for _ in range(3)]), 200, 'image/png'


# item / asset files: http://items.example/_IMG/<f>, _TXT, _VIDEO, _VIDEO_COVER; http://assets.example/_IMG, _TXT
def item_path(req, path):
	m = re.match(r'^/(_IMG|_TXT|_VIDEO|_VIDEO_COVER)/(.+)$', path)
	return os.path.join(req.base, 'items', m.group(1), safe_name(m.group(2))) if m else None


for folder in ('_IMG', '_TXT', '_VIDEO', '_VIDEO_COVER'):
	@route('/%s/' % folder)
	def item_file(req):
		p = item_path(req, req.path)
		if not p or not os.path.exists(p): return '', 404
		with open(p, 'rb') as fp: return fp.read(), 200, mime(p)


@route('/CONFIG.php')
def components(req):
	"""The exercise components the operator keeps in items/: one per file name stem, with its video, image and text files."""
	root = os.path.join(req.base, 'items')
	comps = {}
	for folder, kind in (('_VIDEO', 'video'), ('_IMG', 'img'), ('_TXT', 'txt')):
		path = os.path.join(root, folder)
		for n in sorted(os.listdir(path)) if os.path.isdir(path) else []:
			comps.setdefault(n.rsplit('.', 1)[0], []).append((kind, n))
	out = '<components>'
	for stem in sorted(comps):
		out += '<component name="%s" summary="%d">' % (esc(stem), len(comps[stem])) + ''.join(
			'<item type="%s" title="%s" file="%s"/>' % (kind, esc(stem), esc(n)) for kind, n in comps[stem]) + '</component>'
	return out + '</components>', 200, 'text/xml; charset=utf-8'


def esc(s):
	return str(s).replace('&', '&amp;').replace('"', '&quot;').replace('<', '&lt;').replace('>', '&gt;')


@route('/toc.php')
def toc(req):
	s = req.store
	out = '<toc id="columns" title="columns" header="" hint="">'
	types = []
	for c in s.find('column', disabled=0):
		if c.get('type', '') not in types: types.append(c.get('type', ''))
	for t in types:
		out += '<category title="%s"><section title="%s">' % (esc(t or '-'), esc(t or '-'))
		for c in s.find('column', disabled=0, type=t)[:50]:
			out += '<item id="%d" title="%s" url="http://%s.columns.example/c/%d" icon="%s" star="0" description="%s" footer="%s"/>' % (
				c['id'], esc(c.get('name', '')), c.get('domain', ''), c['id'], esc(c.get('icon', '')), esc(c.get('intro', '')), c.get('create_date', ''))
		out += '</section></category>'
	return out + '</toc>', 200, 'text/xml; charset=utf-8'


@route('/tiq.php')
def tiq(req):
	rows = req.store.find('push')[:10]
	items = ''.join('<item width="0" height="0" delay="0" size="18" linespacing="1" gravity="center" padding="10" '
		'color="#ffffff" bold="false" shadow="true" text="%s"/>' % esc(p.get('title', '') + ' ' + p.get('message', '')) for p in rows)
	return ('<tiq id="push" orientation="portrait" bg="" cancelable="true" keepscale="true" loop="true" url="">%s</tiq>' % items,
		200, 'text/xml; charset=utf-8')


@route('/resources.js.php')
def resources_js(req):
	"""JavaScript run in the page: reports its large images and its title through noza.runCallback."""
	return ('(function(){var r=[];var t=document.title||"";r.push("tag=div;title="+escape(t));'
		'var im=document.images;for(var i=0;i<im.length;i++){var m=im[i];'
		'if(m.naturalWidth>=99&&m.naturalHeight>=99)r.push("tag=img;url="+escape(m.src)+";width="+m.naturalWidth+";height="+m.naturalHeight);}'
		'noza.runCallback(escape(r.join("\\n")));})();', 200, 'application/javascript')


@route('/search.php', 'portal')
def portal_search(req):
	q = req.q.get('q', '')
	s = req.store
	hits = [c for c in s.find('column', disabled=0) if q and q.lower() in c.get('name', '').lower()]
	body = ''.join('<li><a href="http://%s.columns.example/c/%d">%s</a></li>' % (c['domain'], c['id'], esc(c['name'])) for c in hits)
	return '<html><body><form><input name="q" value="%s"></form><ul>%s</ul></body></html>' % (esc(q), body), 200, 'text/html; charset=utf-8'


@route('/download')
@route('/download/app2.apk')
def download(req):
	p = os.path.join(req.base, 'app.apk')
	if not os.path.exists(p): return '', 404
	with open(p, 'rb') as fp: return fp.read(), 200, 'application/vnd.android.package-archive'


# web pages opened in the browser (plain stand-ins built from stored data)
def page_html(title, rows):
	return ('<html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>' % (esc(title), esc(title),
		''.join('<p>%s</p>' % esc(r) for r in rows)), 200, 'text/html; charset=utf-8')


@route('/c/')
def column_page(req):
	s = req.store
	m = re.match(r'^/c/(\d+)(?:/(\d+))?', req.path)
	if not m: return '', 404
	if m.group(2):
		x = s.get('content', m.group(2)) or {}
		return page_html(x.get('mix_title', ''), [x.get('mix_summary', '')])
	c = s.get('column', m.group(1)) or {}
	return page_html(c.get('name', ''), [c.get('intro', '')])


@route('/q/')
def question_page(req):
	m = re.match(r'^/q/(\d+)', req.path)
	x = req.store.get('question', m.group(1) if m else 0) or {}
	return page_html(x.get('title', ''), [x.get('content', '')])


@route('/inbody_result_by_user.php')
@route('/inbody_result_by_company.php')
def inbody(req):
	s = req.store
	if req.q.get('userid'):
		rows = [a.get('action_date', '') + ' ' + a.get('content_title', '') + ' ' + a.get('action_choice_text', '')
			for a in s.find('action', user_id=ival(req.q['userid']))]
		return page_html(str(req.q['userid']), rows)
	return page_html(req.q.get('company', ''), [u.get('username', '') for u in s.find('user', company=req.q.get('company', ''))])


@route('/getCover.php')
def get_cover(req):
	u = req.store.get('user', req.q.get('userid') or req.uid) or {}
	return u.get('photo') or 'none'
