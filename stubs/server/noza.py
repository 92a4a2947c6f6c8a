# Stand-in endpoints of torsalor.noza (columns, follows, phases, contents, votes and actions, questions,
# medals, feedback, companies and gyms, manager queues), written from the client's requests and parsers.
import collections
import re
import time
from core import route, line, lines, page, now, ival, fval, enc, md5, NCOLUMNS
from sns import profile, shown_name, notify, cash_entry, user_domain

COLUMN_KEYS = ('id domain name intro mix icon type stop_join need_approval action_to_chat record_secret limit_sex '
	'limit_province limit_city company user_id assistants create_date disabled deny_reason priority notice_icon notice_text '
	'notice_url').split()
FOLLOW_KEYS = ('id user_id column_id column_domain create_date priority disabled joinchat labels action_number action_last '
	'current_phase_id current_phase_start current_phase_end').split()
CONTENT_KEYS = ('id user_id user_domain user_sex create_date is_private priority disabled deny_reason column_id column_domain '
	'column_user_id type mix_url mix_title mix_summary mix_icon scope start expire').split()


def who(req):
	return ival(req.q.get('id') or req.q.get('user_id'))


def pick(d, keys):
	return {k: d.get(k, '') for k in keys}


def col(req):
	return req.store.get('column', req.q.get('column_id') or req.q.get('columnid') or req.q.get('column'))


def ok():
	return '_OK_'


# ---------------- columns ----------------
def current_phase(s, cid):
	today = now()[:10]
	for p in s.find('phase', column_id=ival(cid)):
		if p.get('phase_start', '')[:10] <= today <= (p.get('phase_end') or '9999')[:10]: return p
	return None


def column_line(s, c, uid):
	d = pick(c, COLUMN_KEYS)
	follows = s.find('follow', column_id=c['id'])
	tasks = s.find('content', column_id=c['id'], type='task', disabled=0)
	docs = s.find('content', column_id=c['id'], type='document', disabled=0)
	acts = s.find('action', column_id=c['id'])
	ph = current_phase(s, c['id']) or {}
	phases = s.find('phase', column_id=c['id'])
	today = now()[:10]
	cur_tasks = [t for t in tasks if (t.get('start') or '')[:10] <= today <= (t.get('expire') or '9999')[:10]]
	d.update(phase_total=len(phases), phase_price_total=sum(fval(p.get('price')) for p in phases),
		current_phase_id=ph.get('id', ''), current_phase_price=ph.get('price', 0),
		current_phase_discount_limit=ph.get('discount_limit', 0), current_phase_start=ph.get('phase_start', ''),
		current_phase_end=ph.get('phase_end', ''), current_phase_intro=ph.get('phase_intro', ''),
		current_phase_mix=ph.get('phase_mix', ''),
		follow_number=len([f for f in follows if ival(f['disabled']) == 0]),
		follow_last=follows[0]['create_date'] if follows else '', task_number=len(tasks),
		task_last=tasks[0]['create_date'] if tasks else '', document_number=len(docs),
		document_last=docs[0]['create_date'] if docs else '', action_number=len(acts),
		action_last=acts[0]['action_date'] if acts else '', current_task_number=len(cur_tasks),
		current_task_first=cur_tasks[-1]['id'] if cur_tasks else '',
		current_notice_number=len(s.find('push', column_id=c['id'])),
		current_message_unread=0, current_document_unread=len([x for x in docs if not s.one('read', user_id=uid, content_id=x['id'])]),
		current_follow_pending=len([f for f in follows if ival(f['disabled']) == 1]))
	f = s.one('follow', column_id=c['id'], user_id=uid)
	if f:
		d['is_followed'] = 'true'
		for k in ('user_id', 'disabled', 'priority', 'date', 'joinchat', 'action_number', 'action_last',
				'current_phase_id', 'current_phase_start', 'current_phase_end'):
			d['follow_' + k] = f.get('create_date' if k == 'date' else k, '')
	return line(d)


def column_lines(req, rows, key='id'):
	return '\r\n'.join(column_line(req.store, c, req.uid) for c in page(req, rows, key=key))


@route('/add.php', 'column')
def column_add(req):
	s, me = req.store, req.me()
	if me is None: return 'Error:unknown user'
	fields = {k: req.q.get(k, '') for k in ('type', 'name', 'intro', 'mix', 'need_approval', 'action_to_chat',
		'ignore_coach', 'record_secret', 'limit_sex', 'limit_province', 'limit_city') if k in req.q}
	if 'pic' in req.q: fields['icon'] = req.q['pic']
	if req.q.get('columnid'):
		c = s.get('column', req.q['columnid'])
		if c is None or c['user_id'] != me['id']: return 'Error:No such column.'
		if c.get('type') == 'self': fields['disabled'] = 0                  # an edit puts a refused column back for review
		elif ival(c.get('disabled')) == -1: fields['disabled'] = 1
		s.update('column', c['id'], **fields)
		return '_OK_'
	if not fields.get('name'): return 'Error:Name is empty.'
	with s.lock:    # one step: a list read in between would hand out the new column without its domain
		c = s.add('column', user_id=me['id'], create_date=now(), disabled=0, deny_reason='', priority=0, stop_join=0,
			assistants='', company=me.get('company', ''), notice_icon='', notice_text='', notice_url='', **fields)
		s.update('column', c['id'], domain='c%d' % ((c['id'] - 1) % NCOLUMNS + 1))
	return '_OK_'


@route('/list.php', 'column')
def column_list(req):
	s, mode, uid = req.store, ival(req.q.get('mode')), ival(req.q.get('userid') or req.uid)
	query, label = req.q.get('query', '').lower(), req.q.get('label', '')
	types = {8: 'org', 9: 'coach', 10: 'self', 11: 'work', 12: 'fans'}
	mine = {f['column_id'] for f in s.find('follow', user_id=uid)}
	labelled = {l['column_id'] for l in s.find('clabel', label=label)}
	def keep(c):
		d = ival(c.get('disabled'))
		if query and query not in (c.get('name', '') + ' ' + c.get('intro', '')).lower(): return False
		if mode == 0: return c['user_id'] == uid
		if mode == 1: return c['id'] in mine or c['user_id'] == uid
		if mode == 4: return d == 1
		if mode == 5: return d == -1
		if d != 0: return False
		if mode == 3: return c['id'] in labelled
		if mode == 6: return ival(c.get('priority')) > 0
		if mode in types: return c.get('type') == types[mode]
		if mode == 98: return c.get('company') == label
		if mode == 13: return c['id'] in acted
		return True
	acted = {a['column_id'] for a in s.find('action')} if mode == 13 else set()    # one read, not one per column
	rows = s.find('column', keep)
	if mode == 7:
		joined = collections.Counter(f['column_id'] for f in s.find('follow', disabled=0))
		rows = [dict(c, follow_number=joined[c['id']]) for c in rows]
		rows.sort(key=lambda c: (c['follow_number'], c['id']), reverse=True)
		if req.q.get('lastid'):
			rows = [c for c in rows if c['follow_number'] < ival(req.q['lastid'])]
			req.q['lastid'] = ''
	return column_lines(req, rows)


@route('/get.php', 'column')
def column_get(req):
	c = col(req)
	return column_line(req.store, c, req.uid) if c else 'Error:No such column.'


def column_set(**fixed):
	def fn(req):
		c = col(req)
		if c is None: return 'Error:No such column.'
		req.store.update('column', c['id'], **{k: (req.q.get(v, '') if isinstance(v, str) else v(req)) for k, v in fixed.items()})
		return '_OK_'
	return fn


route('/priority.php', 'column')(column_set(priority='priority'))
route('/stop_join.php')(column_set(stop_join='stop_join'))
route('/set_notice.php')(column_set(notice_icon='notice_icon', notice_text='notice_text', notice_url='notice_url'))
route('/change_type.php')(column_set(type='type'))
route('/change_coach.php')(column_set(user_id=lambda r: ival(r.q.get('user_id'))))
route('/change_company.php', 'column')(column_set(company='company'))
route('/assistant_edit.php')(column_set(assistants='assistants'))
route('/disable.php')(column_set(disabled=lambda r: -1 if r.q.get('disable') == 'true' else 0,
	deny_reason=lambda r: r.q.get('reason', '') if r.q.get('disable') == 'true' else ''))


@route('/dismiss.php')
def column_dismiss(req):
	c, me = col(req), req.me()
	if c is None or c['user_id'] != req.uid and not (me and profile(me)['manage'] == 'true'): return 'Error:No such column.'    # owner or manager
	for f in req.store.find('follow', column_id=c['id']): req.store.delete('follow', f['id'])
	req.store.delete('column', c['id'])
	return '_OK_'


@route('/companies_by_group.php')
def companies_by_group(req):
	return ','.join(c['shortname'] for c in req.store.find('company', group=req.q.get('group', '')))


# category browsing: a <toc> of the column types / coach labels, its href serves the sections
@route('/category.php')
@route('/category_coach.php')
def category(req):
	coach = 'coach' in req.path
	href = 'http://%s/%s' % (req.host, 'category_coach_items.php' if coach else 'category_items.php')
	if coach:
		secs = sorted({l for u in req.store.find('user', is_coach=2) for l in (u.get('labels') or '').split(',') if l})
	else:
		secs = sorted({l['label'] for l in req.store.find('clabel')})
	body = ''.join('<section title="%s"/>' % esc(x) for x in secs)
	return '<toc href="%s" hint=""><category title="">%s</category></toc>' % (href, body)


def esc(s):
	return str(s).replace('&', '&amp;').replace('"', '&quot;').replace('<', '&lt;').replace('>', '&gt;')


@route('/category_items.php')
def category_items(req):
	sec = req.q.get('section', '')
	ids = {l['column_id'] for l in req.store.find('clabel', label=sec)}
	return column_lines(req, req.store.find('column', lambda c: not sec or c['id'] in ids, disabled=0))


@route('/category_coach_items.php')
def category_coach_items(req):
	sec = req.q.get('section', '')
	rows = req.store.find('user', lambda u: not sec or sec in (u.get('labels') or '').split(','), is_coach=2)
	return '\r\n'.join(str(u['id']) for u in page(req, rows))


# labels: column labels (column host) and question labels (q host)
@route('/label/list.php', 'column')
def column_labels(req):
	s = req.store
	if req.q.get('column_id'):
		return '\r\n'.join(l['label'] for l in s.find('clabel', column_id=ival(req.q['column_id'])))
	if req.q.get('user_id') and 'label' in req.q:
		return ','.join(str(f['column_id']) for f in s.find('follow', user_id=ival(req.q['user_id']))
			if req.q['label'] in (f.get('labels') or '').split(','))
	if req.q.get('user_id'):
		return '\r\n'.join(sorted({l for f in s.find('follow', user_id=ival(req.q['user_id'])) for l in (f.get('labels') or '').split(',') if l}))
	return label_directory(req, s.find('clabel'))


def label_directory(req, rows):
	q, last = req.q.get('query', ''), req.q.get('lastid', '')
	names = sorted({l['label'] for l in rows if q in l['label'] and l['label'] > last})
	return '\r\n'.join(names[:50])


@route('/label/add.php', 'column')
@route('/label/remove.php', 'column')
def column_label_edit(req):
	cid, label = ival(req.q.get('column_id')), req.q.get('label', '')
	for l in req.store.find('clabel', column_id=cid, label=label): req.store.delete('clabel', l['id'])
	if req.path.endswith('add.php') and label: req.store.add('clabel', column_id=cid, label=label)
	return '_OK_'


# column comments
@route('/comment/add.php')
def ccomment_add(req):
	me = req.me() or {}
	req.store.add('ccomment', column_id=ival(req.q.get('column_id')), user_id=req.uid, user_sex=me.get('sex', 0),
		user_city=req.q.get('user_city', ''), selection=req.q.get('selection', ''), comment=req.q.get('comment', ''),
		comment_date=now(), star=ival(req.q.get('star')))
	return '_OK_'


@route('/comment/list.php')
def ccomment_list(req):
	keys = ('id', 'user_id', 'user_sex', 'user_city', 'selection', 'comment', 'comment_date', 'star')
	return lines(pick(c, keys) for c in page(req, req.store.find('ccomment', column_id=ival(req.q.get('column_id')))))


@route('/comment/remove.php')
def ccomment_remove(req):
	req.store.delete('ccomment', req.q.get('comment_id'))
	return '_OK_'


# ---------------- phases and purchases ----------------
PHASE_KEYS = ('id column_id user_id phase_name phase_intro phase_mix phase_start phase_end price discount_limit pending_clear').split()


def phase_line(s, p):
	p = dict(p, pending_clear=len(s.find('purchase', phase_id=p['id'], cleared=0)))
	return line(pick(p, PHASE_KEYS))


@route('/phase/add.php')
def phase_add(req):
	c = col(req)
	if c is None: return 'Error:No such column.'
	f = dict(phase_intro=req.q.get('intro', ''), phase_start=req.q.get('start', ''), phase_end=req.q.get('end', ''),
		price=fval(req.q.get('price')), discount_limit=fval(req.q.get('discount_limit')), phase_mix=req.q.get('mix', ''))
	if req.q.get('phaseid'):
		req.store.update('phase', req.q['phaseid'], **f)
	else:
		n = len(req.store.find('phase', column_id=c['id'])) + 1
		req.store.add('phase', column_id=c['id'], user_id=req.uid, phase_name=str(n), **f)
	return '_OK_'


@route('/phase/list.php')
def phase_list(req):
	eq = {k: ival(req.q[k]) for k in ('user_id', 'column_id') if req.q.get(k)}
	return '\r\n'.join(phase_line(req.store, p) for p in page(req, req.store.find('phase', **eq)))


@route('/phase/get.php')
def phase_get(req):
	p = req.store.get('phase', req.q.get('phaseid'))
	return phase_line(req.store, p) if p else 'Error:No such phase.'


@route('/phase/remove.php')
def phase_remove(req):
	req.store.delete('phase', req.q.get('phaseid'))
	return '_OK_'


PURCHASE_KEYS = ('id user_id column_id column_user phase_id phase_start phase_end purchase_date phase_price cleared '
	'clear_cash_id clear_request_date clear_request_user clear_deny_reason transaction_src transaction_value coupon_value '
	'coupon_discount').split()


@route('/purchase.php')
def purchase(req):
	s = req.store
	price = fval(req.q.get('phase_price'))
	paid = fval(req.q.get('transaction_value'))
	coupon = s.one('coupon', user_id=req.uid, consumed=0) if price > 0 else None
	if price > 0 and not s.one('payment', out_trade_no=req.q.get('out_trade_no', ''), paid='true'):
		return 'Error:Not paid.'          # pay stand-in: nothing is ever paid
	p = s.add('purchase', user_id=req.uid, column_id=ival(req.q.get('column_id')), column_user=ival(req.q.get('column_user')),
		phase_id=ival(req.q.get('phase_id')), phase_start=req.q.get('phase_start', ''), phase_end=req.q.get('phase_end', ''),
		purchase_date=now(), phase_price=price, cleared=0, clear_cash_id='', clear_request_date='', clear_request_user='',
		clear_deny_reason='', transaction_src=req.q.get('transaction_src', ''), transaction_value=paid, coupon_value=0,
		coupon_discount=0)
	f = s.one('follow', user_id=req.uid, column_id=p['column_id'])
	if f: s.update('follow', f['id'], current_phase_id=p['phase_id'], current_phase_start=p['phase_start'],
		current_phase_end=p['phase_end'])
	return '_OK_'


@route('/purchase_list.php')
def purchase_list(req):
	eq = {k: ival(req.q[k]) for k in ('user_id', 'column_user', 'phase_id', 'column_id') if req.q.get(k)}
	if req.q.get('status', '') != '': eq['cleared'] = ival(req.q['status'])
	return lines(pick(p, PURCHASE_KEYS) for p in page(req, req.store.find('purchase', **eq)))


@route('/purchase_clear.php')
def purchase_clear(req):
	for p in req.store.find('purchase', column_id=ival(req.q.get('column_id')), phase_id=ival(req.q.get('phase_id')), cleared=0):
		req.store.update('purchase', p['id'], clear_request_date=now(), clear_request_user=req.uid)
	return '_OK_'


@route('/purchase_status.php')
def purchase_status(req):
	s, p = req.store, req.store.get('purchase', req.q.get('purchase_id'))
	if p is None: return 'Error:No such purchase.'
	st = ival(req.q.get('cleared'))
	kw = dict(cleared=st, clear_deny_reason=req.q.get('extra', '') if st < 0 else '')
	if st == 1:
		kw['clear_cash_id'] = cash_entry(s, p['column_user'], fval(p['phase_price']), 'purchase', p['id'],
			title=req.q.get('column_name', ''))['id']
	s.update('purchase', p['id'], **kw)
	notify(s, p['user_id'], req.q.get('column_name', ''), 'purchase %d' % st)
	return '_OK_'


# ---------------- follows ----------------
def follow_line(f):
	return line(pick(f, FOLLOW_KEYS))


@route('/add.php', 'follow')
def follow_add(req):
	s, c = req.store, col(req)
	if c is None: return 'Error:No such column.'
	if ival(c.get('stop_join')): return 'Error:The column stops joining.'
	f = s.one('follow', user_id=req.uid, column_id=c['id'])
	if f and ival(f['disabled']) == -1: return 'Error:You are in the black list.'
	if f is None:
		f = s.add('follow', user_id=req.uid, column_id=c['id'], column_domain=c.get('domain', ''), create_date=now(),
			priority=0, disabled=1 if ival(c.get('need_approval')) else 0, joinchat=req.q.get('joinchat', ''), labels='',
			action_number=0, action_last='', current_phase_id=0, current_phase_start='', current_phase_end='')
		if req.q.get('joinchat'):
			s.add('joinchat', column_id=c['id'], user_id=req.uid, date=now(), message=req.q['joinchat'])
	return follow_line(f)


@route('/is_follow.php')
def is_follow(req):
	s = req.store
	f = s.get('follow', req.q['follow_id']) if req.q.get('follow_id') else s.one('follow', user_id=req.uid, column_id=ival(req.q.get('column_id')))
	return '_OK_' + follow_line(f) if f else 'no'


@route('/remove.php', 'follow')
def follow_remove(req):
	s = req.store
	f = s.one('follow', user_id=ival(req.q.get('userid')), column_id=ival(req.q.get('column_id')))
	if f is None: return 'Error:No such member.'
	mode = req.q.get('mode', '')
	if mode == 'approve':
		s.update('follow', f['id'], disabled=0)
	elif mode == 'deny':
		s.update('follow', f['id'], disabled=-1)
		notify(s, f['user_id'], req.q.get('column_name', ''), req.q.get('reason', ''))
	else:
		s.delete('follow', f['id'])
	return '_OK_'


@route('/users.php')
def follow_users(req):
	s, mode = req.store, ival(req.q.get('mode'))
	rows = s.find('follow', column_id=ival(req.q.get('column_id')))
	if mode in (0, 1, 2): rows = [f for f in rows if ival(f['disabled']) == {0: 0, 1: 1, 2: -1}[mode]]
	if mode == 3: rows = [f for f in rows if ival(f['disabled']) == 0]
	if mode == 4:
		rows = [f for f in rows if ival(f['disabled']) == 0 and ival(f.get('action_number')) <= ival(req.q.get('minaction'))]
	if req.q.get('phaseid'): rows = [f for f in rows if str(f.get('current_phase_id')) == req.q['phaseid']]
	if req.q.get('sort', '') in ('0', '1', '2', '3', '4', '5'):    # follow date, check-ins, last check-in; even up, odd down
		key = {0: lambda f: str(f.get('create_date')), 1: lambda f: ival(f.get('action_number')), 2: lambda f: str(f.get('action_last') or '')}[ival(req.q['sort']) // 2]
		rows.sort(key=key, reverse=ival(req.q['sort']) % 2 == 1)
	if req.q.get('total') == 'true': return str(len(rows))
	return '\r\n'.join(follow_line(f) for f in page(req, rows, n=50))


@route('/labels.php')
def follow_labels(req):
	req.store.update('follow', req.q.get('follow_id'), labels=req.q.get('labels', ''))
	return '_OK_'


@route('/clear_dead.php')
def clear_dead(req):
	for f in req.store.find('follow', column_id=ival(req.q.get('column_id')), disabled=0):
		if f['user_id'] != ival(req.q.get('column_owner')) and ival(f.get('action_number')) <= ival(req.q.get('minaction')):
			req.store.delete('follow', f['id'])
	return '_OK_'


@route('/chat.php')
def follow_chat(req):
	s, cid, uid = req.store, ival(req.q.get('column_id')), ival(req.q.get('userid'))
	if req.q.get('joinchat'):
		s.add('joinchat', column_id=cid, user_id=uid, sender=req.uid, date=now(), message=req.q['joinchat'])
	rows = [j for j in s.find('joinchat', column_id=cid, user_id=uid)]
	return enc('\r\n'.join('%s###%s###%s' % (j.get('sender', uid), j['date'], j['message']) for j in reversed(rows)))


@route('/pull.php')
def follow_pull(req):
	s, c = req.store, col(req)
	if c is None: return 'Error:No such column.'
	n = 0
	for fid in filter(None, (l.split(',')[0].strip() for l in req.q.get('friends', '').splitlines())):    # lines "id,domain,sex"
		if s.get('user', fid) and not s.one('follow', user_id=ival(fid), column_id=c['id']):
			s.add('follow', user_id=ival(fid), column_id=c['id'], column_domain=c.get('domain', ''), create_date=now(),
				priority=0, disabled=0, joinchat='', labels='', action_number=0, action_last='', current_phase_id=0,
				current_phase_start='', current_phase_end='')
			if req.q.get('notice') != 'false': notify(s, fid, c.get('name', ''), '', 'http://%s.columns.example/c/%d' % (c['domain'], c['id']))
			n += 1
	return '_OK_%d' % n if n else '_OK_'


@route('/rating.php')
def follow_rating(req):
	f = req.store.one('follow', user_id=req.uid, column_id=ival(req.q.get('column_id')))
	if f: req.store.update('follow', f['id'], priority=ival(req.q.get('priority')))
	return '_OK_'


# ---------------- column-domain: number, contents ----------------
@route('/number.php', 'dom')
def dom_number(req):
	s, c = req.store, col(req)
	if c is None: return 'Error:No such column.'
	docs = s.find('content', column_id=c['id'], type='document', disabled=0)
	return 'message_unread=0;document_unread=%d;follow_pending=%d' % (
		len([x for x in docs if not s.one('read', user_id=req.uid, content_id=x['id'])]),
		len(s.find('follow', column_id=c['id'], disabled=1)))


def content_line(s, x, uid):
	d = pick(x, CONTENT_KEYS)
	d['unread'] = 'false' if s.one('read', user_id=uid, content_id=x['id']) else 'true'
	return line(d)


def in_scope(x, uid, labels):
	sc = x.get('scope') or ''
	return not sc or '[%s]' % uid in sc or any('[label:%s]' % l in sc for l in labels)


@route('/content/content_add.php')
def content_add(req):
	s, c, me = req.store, col(req), req.me() or {}
	if c is None: return 'Error:No such column.'
	t = req.q.get('type', 'task')
	x = s.add('content', user_id=req.uid, user_domain=me.get('domain', ''), user_sex=me.get('sex', 0), create_date=now(),
		is_private=ival(req.q.get('is_private')), priority=0, disabled=0, deny_reason='', column_id=c['id'],
		column_domain=c.get('domain', ''), column_user_id=c['user_id'], type=t,
		**{k: req.q.get(k, '') for k in ('mix_url', 'mix_title', 'mix_summary', 'mix_icon', 'scope', 'start', 'expire')})
	return '_OK_' + ('\r\n' + content_line(s, x, req.uid) if t == 'document' else '')


@route('/content/content_list.php')
def content_list(req):
	s, mode, uid = req.store, ival(req.q.get('mode')), req.uid
	f = s.one('follow', user_id=uid, column_id=ival(req.q.get('column_id'))) or {}
	labels = [l for l in (f.get('labels') or '').split(',') if l]
	def keep(x):
		d = ival(x.get('disabled'))
		if req.q.get('type') and x.get('type') != req.q['type']: return False
		if req.q.get('start') and (x.get('start') or '') < req.q['start']: return False
		if 'scope' in req.q and (x.get('scope') or '') != req.q['scope']: return False
		if mode == 2: return x['user_id'] == uid
		if mode == 3: return d == 1
		if mode == 4: return d == -1
		if mode == 5: return ival(x.get('is_private')) == 1 and (x['user_id'] == uid or x['column_user_id'] == uid)
		if d != 0: return False
		if mode == 6: return True  # the withdraw preview: the column's tasks from start (and of scope), as content_remove_all takes them
		return not ival(x.get('is_private')) or x['user_id'] == uid or x['column_user_id'] == uid
	rows = s.find('content', keep, column_id=ival(req.q.get('column_id')))
	if req.q.get('total') == 'true': return str(len(rows))
	return '\r\n'.join(content_line(s, x, uid) for x in page(req, rows))


@route('/content/content_get.php')
def content_get(req):
	s, x = req.store, req.store.get('content', req.q.get('content_id'))
	if x is None: return 'Error:No such content.'
	out = content_line(s, x, req.uid)
	if not s.one('read', user_id=req.uid, content_id=x['id']): s.add('read', user_id=req.uid, content_id=x['id'])
	return out


@route('/content/content_remove.php')
def content_remove(req):
	req.store.delete('content', req.q.get('content_id'))
	return '_OK_'


@route('/content/content_remove_all.php')
def content_remove_all(req):
	for x in req.store.find('content', column_id=ival(req.q.get('column_id')), type='task'):
		if ('scope' not in req.q or (x.get('scope') or '') == req.q['scope']) and (x.get('start') or '') >= req.q.get('start', ''):
			req.store.delete('content', x['id'])
	return '_OK_'


@route('/content/content_scopes.php')
def content_scopes(req):
	seen = []
	for x in req.store.find('content', column_id=ival(req.q.get('column_id'))):
		if x.get('scope') and x['scope'] not in seen: seen.append(x['scope'])
	return '\r\n'.join(seen)


@route('/content/content_setup.php')
def content_setup(req):
	if req.q.get('mode') == 'setpriority':
		req.store.update('content', req.q.get('content_id'), priority=ival(req.q.get('priority')))
	return '_OK_'


@route('/content/task_pendings.php')
def task_pendings(req):
	s, uid, today = req.store, req.uid, now()[:10]
	f = s.one('follow', user_id=uid, column_id=ival(req.q.get('column_id'))) or {}
	labels = [l for l in (f.get('labels') or '').split(',') if l]
	cancelled = {c['content_id'] for c in s.find('taskcancel', user_id=uid)}
	rows = [x for x in s.find('content', column_id=ival(req.q.get('column_id')), type='task', disabled=0)
		if (x.get('expire') or '9999')[:10] >= today and in_scope(x, uid, labels) and x['id'] not in cancelled]
	return '\r\n'.join(content_line(s, x, uid) for x in rows) if rows else 'none'


@route('/content/task_cancel.php')
def task_cancel(req):
	for a in req.q.get('alarms', '').split('\r\n'):
		parts = a.split('/')
		if parts and parts[0].isdigit():
			req.store.add('taskcancel', user_id=req.uid, content_id=ival(parts[0]), item=parts[1] if len(parts) > 1 else '', date=now())
	return '_OK_'


# content comments
CCOMMENT_KEYS = ('id user_id user_sex user_city comment_type comment_date comment column_id content_id content_title '
	'mix_item hint').split()


@route('/content/comment_add.php')
def comment_add(req):
	me = req.me() or {}
	x = req.store.get('content', req.q.get('content_id')) or {}
	req.store.add('comment', user_id=req.uid, user_sex=me.get('sex', 0), user_city=req.q.get('user_city', ''),
		comment_type=req.q.get('comment_type', ''), comment_date=now(), comment=req.q.get('comment', ''),
		column_id=ival(req.q.get('column_id')), content_id=ival(req.q.get('content_id')), content_title=x.get('mix_title', ''),
		mix_item='', hint='')
	return '_OK_'


@route('/content/comment_list.php')
def comment_list(req):
	return lines(pick(c, CCOMMENT_KEYS) for c in page(req, req.store.find('comment', content_id=ival(req.q.get('content_id')))))


@route('/content/comment_remove.php')
def comment_remove(req):
	req.store.delete('comment', req.q.get('comment_id'))
	return '_OK_'


# ---------------- votes (single choices) and actions: shared tallies ----------------
def choice_data(rows, key):
	d = {'a_total': len(rows)}
	for i in range(9): d['a_%d' % i] = len([r for r in rows if ival(r.get(key), -1) == i])
	for i in range(8): d['s_%d' % i] = len([r for r in rows if ival(r.get('user_sex'), -1) == i])
	return line(d)


def choice_lines(rows, key, mode, item=None):
	"""ChoicePies lines: request mode 0 = option pies (line mode 0), mode 1 = sex pies (line mode 1), as the pagers show them."""
	items = []
	for r in rows:
		if r.get('mix_item') not in items: items.append(r.get('mix_item'))
	out = []
	for it in items:
		if item and str(it) != str(item): continue
		rs = [r for r in rows if r.get('mix_item') == it]
		n = len(rs) or 1
		if mode == 1:
			rate = [len([r for r in rs if ival(r.get('user_sex'), -1) == i]) / n for i in range(8)]
		else:
			top = max([ival(r.get(key)) for r in rs] + [0]) + 1
			rate = [len([r for r in rs if ival(r.get(key), -1) == i]) / n for i in range(top)]
		out.append(line({'title': it, 'hint': '%d' % len(rs), 'mode': 1 if mode == 1 else 0,
			'rate': ','.join('%.4f' % x for x in rate)}))
	return '\r\n'.join(out)


def my_map(rows, key):
	d = {}
	for r in reversed(rows): d[str(r.get('mix_item'))] = r.get(key)
	return ''.join('%s=%s;' % (k, v) for k, v in d.items()) + 'null_item=-1'


def vote_line(r):
	return line({'id': r['id'], 'user_id': r['user_id'], 'user_sex': r.get('user_sex', 0), 'user_city': r.get('user_city', ''),
		'choice': r.get('choice', ''), 'choice_date': r.get('date', ''), 'data': r.get('data', ''), 'column_id': r.get('column_id', ''),
		'content_id': r.get('content_id', ''), 'mix_item': r.get('mix_item', ''), 'hint': ''})


@route('/content/singlechoice_add.php')
def singlechoice_add(req):
	s, me = req.store, req.me() or {}
	cid, item = ival(req.q.get('content_id')), req.q.get('mix_item', '')
	for r in s.find('choice', content_id=cid, mix_item=item, user_id=req.uid): s.delete('choice', r['id'])
	s.add('choice', content_id=cid, column_id=ival(req.q.get('column_id')), mix_item=item, user_id=req.uid,
		user_sex=me.get('sex', 0), user_city=req.q.get('user_city', ''), choice=ival(req.q.get('choice')),
		data=req.q.get('data', ''), date=now())
	return '_OK_'


@route('/content/singlechoices.php')
def singlechoices(req):
	rows = req.store.find('choice', content_id=ival(req.q.get('content_id')))
	if req.q.get('mode') == 'sync':
		return choice_data([r for r in rows if r['mix_item'] == req.q.get('mixitem')], 'choice')
	return choice_lines(rows, 'choice', ival(req.q.get('mode')), req.q.get('mixitem'))


@route('/content/singlechoice_users.php')
def singlechoice_users(req):
	rows = req.store.find('choice', content_id=ival(req.q.get('content_id')))
	if req.q.get('userid'): return '\r\n'.join(vote_line(r) for r in rows if str(r['user_id']) == req.q['userid'])
	if 'mixitem' in req.q: return '\r\n'.join(vote_line(r) for r in page(req, [r for r in rows if r['mix_item'] == req.q['mixitem']]))
	return ','.join(sorted({str(r['user_id']) for r in rows}))


@route('/content/singlechoice_clear.php')
def singlechoice_clear(req):
	for r in req.store.find('choice', content_id=ival(req.q.get('content_id'))): req.store.delete('choice', r['id'])
	return '_OK_'


@route('/content/singlechoice_my.php')
def singlechoice_my(req):
	return my_map(req.store.find('choice', content_id=ival(req.q.get('content_id')), user_id=req.uid), 'choice')


ACTION_KEYS = ('id user_id user_sex user_city src_id src_domain column_id column_icon content_id content_title mix_item mix_item_type '
	'action_choice action_choice_text action_data action_date hint').split()


def action_line(a):
	return line(pick(a, ACTION_KEYS))


@route('/content/alarmaction_add.php')
def alarmaction_add(req):
	s, me = req.store, req.me() or {}
	cid = ival(req.q.get('column_id'))
	a = s.add('action', user_id=req.uid, user_sex=me.get('sex', 0), user_city=req.q.get('user_city', ''),
		src_id=req.uid, src_domain=me.get('domain', ''), column_id=cid, column_icon=req.q.get('column_icon', ''),
		column_name=req.q.get('column_name', ''), content_id=ival(req.q.get('content_id')),
		content_title=req.q.get('content_title', ''), mix_item=req.q.get('mix_item', ''),
		mix_item_type=req.q.get('mix_item_type', ''), action_choice=ival(req.q.get('choice')),
		action_choice_text=req.q.get('choice_text', ''), action_data=req.q.get('data', ''), action_date=now(), hint='')
	n = len(s.find('action', user_id=req.uid, column_id=cid))
	f = s.one('follow', user_id=req.uid, column_id=cid)
	if f: s.update('follow', f['id'], action_number=n, action_last=a['action_date'])
	c = s.get('column', cid) or {}
	if ival(req.q.get('column_action_to_chat')) and c:
		s.add('chat', fromId=str(req.uid), fromDomain=me.get('domain', ''), fromSex=ival(me.get('sex')),
			fromDate=int(time.time() * 1000), toId=str(cid), toDomain=c.get('domain', ''), toSex=0, toDate=-1,
			message='alarmaction:' + enc(action_line(a)), files='', links='', username=shown_name(me), at='', column=str(cid))
	if n in (1, 10, 100):
		m = s.add('medal', user_id=req.uid, user_sex=me.get('sex', 0), user_domain=me.get('domain', ''), type='action_%d' % n,
			add_date=now(), column_id=cid, column_domain=c.get('domain', ''), column_name=req.q.get('column_name', ''),
			content_id=a['content_id'], action_id=a['id'], action_number=n)
		return '_OK_' + enc(medal_line(m))
	return '_OK_'


@route('/content/alarmactions.php')
def alarmactions(req):
	rows = req.store.find('action', content_id=ival(req.q.get('content_id')), mix_item=req.q.get('mixitem', ''))
	return choice_data(rows, 'action_choice')


@route('/content/alarmaction_my.php')
def alarmaction_my(req):
	return my_map(req.store.find('action', content_id=ival(req.q.get('content_id')), user_id=req.uid), 'action_choice')


@route('/content/alarmaction_users.php')
@route('/content/alarmaction_users_memory.php')
@route('/actions/list.php')
@route('/actions/memory.php')
def alarmaction_users(req):
	s = req.store
	if req.q.get('action_id'):
		a = s.get('action', req.q['action_id'])
		return action_line(a) if a else 'Error:No such action.'
	eq = {k: ival(req.q[k]) for k in ('column_id', 'user_id', 'content_id') if req.q.get(k)}
	if req.q.get('mixitem'): eq['mix_item'] = req.q['mixitem']
	rows = s.find('action', **eq)
	if req.q.get('onlyid') == 'true': return ','.join(sorted({str(a['user_id']) for a in rows}))
	return '\r\n'.join(action_line(a) for a in page(req, rows, n=ival(req.q.get('max'), 20)))


def pie_xml(title, cats):
	out = '<pies id="%s" title="%s">' % (esc(title), esc(title))
	for ct, pies in cats:
		out += '<category title="%s" summary="">' % esc(ct)
		for pt, rates in pies:
			out += '<pie title="%s" summary="">' % esc(pt) + ''.join('<item color="%s" icon="" rate="%.4f"/>' % (COLORS[i % 8], r)
				for i, r in enumerate(rates)) + '</pie>'
		out += '</category>'
	return out + '</pies>'


COLORS = ('#e74c3c', '#3498db', '#2ecc71', '#f1c40f', '#9b59b6', '#1abc9c', '#e67e22', '#95a5a6')


def rates(rows, key, n):
	t = len(rows) or 1
	return [len([r for r in rows if ival(r.get(key), -1) == i]) / t for i in range(n)]


@route('/content/alarmaction_by_item.php')
def alarmaction_by_item(req):
	rows = req.store.find('action', content_id=ival(req.q.get('content_id')), mix_item=req.q.get('mixitem', ''))
	return pie_xml(req.q.get('mixitem', ''), [('choice', [('', rates(rows, 'action_choice', 9))]), ('sex', [('', rates(rows, 'user_sex', 8))])])


def report_rows(req):
	eq = {k: ival(req.q[k]) for k in ('column_id', 'user_id') if req.q.get(k)}
	return req.store.find('action', **eq)


@route('/content/alarmaction_report.php')
@route('/actions/report.php')
def alarmaction_report(req):
	rows = report_rows(req)
	by_col = {}
	for a in rows: by_col.setdefault(a.get('column_name') or str(a['column_id']), []).append(a)
	title = req.q.get('user_name') or req.q.get('column_name', '')
	return pie_xml(title, [('', [(k, rates(v, 'action_choice', 9)) for k, v in by_col.items()] or [('', [])])])


@route('/content/alarmaction_report_polyline.php')
@route('/content/alarmaction_report_polyline_simple.php')
def alarmaction_polyline(req):
	rows = report_rows(req)
	days = {}
	for a in rows: days[a['action_date'][:10]] = days.get(a['action_date'][:10], 0) + 1
	pts = ''.join('<point value="%d" icon="" text="%d" date="%s"/>' % (v, v, d) for d, v in sorted(days.items()))
	title = esc(req.q.get('user_name') or req.q.get('column_name', ''))
	# the chart spaces its points by the axis entries: one x step per day, one y step per count
	ax = ''.join('<axisx color="#999999" text="%s"/>' % d[5:] for d in sorted(days)) or '<axisx color="#999999" text=""/>'
	ay = ''.join('<axisy color="#999999" text="%d"/>' % (v + 1) for v in range(max(days.values() or [1])))
	return ('<polylines id="%s" title="%s"><category title="%s" summary=""><polyline id="0" title="%s" summary="%d" color="#3498db">'
		'%s%s<line color="#3498db" text="">%s</line></polyline>'
		'</category></polylines>' % (title, title, title, title, len(rows), ax, ay, pts))


@route('/content/alarmaction_export.php')
def alarmaction_export(req):
	since = time.strftime('%Y-%m-%d', time.localtime(time.time() - 86400 * ival(req.q.get('dates'), 7)))    # the last `dates` days
	rows = [a for a in report_rows(req) if a['action_date'][:10] > since]
	body = ''.join('<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>' % (a['action_date'], a['user_id'],
		esc(a.get('content_title', '')), esc(a.get('action_choice_text', ''))) for a in rows)
	return '<html><body><table>%s</table></body></html>' % body, 200, 'text/html; charset=utf-8'


ACOMMENT_KEYS = ('id', 'user_id', 'user_sex', 'user_city', 'selection', 'comment', 'comment_date', 'action_id')


@route('/content/alarmaction_comment_add.php')
def acomment_add(req):
	me = req.me() or {}
	req.store.add('acomment', user_id=req.uid, user_sex=me.get('sex', 0), user_city=req.q.get('user_city', ''),
		selection=req.q.get('comment_type', ''), comment=req.q.get('comment', ''), comment_date=now(),
		action_id=ival(req.q.get('action_id')))
	return '_OK_'


@route('/content/alarmaction_comment_list.php')
def acomment_list(req):
	return lines(pick(c, ACOMMENT_KEYS) for c in page(req, req.store.find('acomment', action_id=ival(req.q.get('action_id')))))


@route('/content/alarmaction_comment_remove.php')
def acomment_remove(req):
	req.store.delete('acomment', req.q.get('comment_id'))
	return '_OK_'


# ---------------- push ----------------
@route('/reminder/column_push.php')
def column_push(req):
	s, c = req.store, col(req)
	if c is None: return 'Error:No such column.'
	p = s.add('push', column_id=c['id'], user_id=req.uid, title=req.q.get('title', ''), message=req.q.get('message', ''),
		url=req.q.get('url', ''), date=now())
	n = 0
	for f in s.find('follow', column_id=c['id'], disabled=0):
		notify(s, f['user_id'], p['title'], p['message'], p['url'], c.get('icon', ''), from_id=req.uid)
		n += 1
	return '%d' % n


@route('/reminder/column_history.php')
def column_history(req):
	return lines(pick(p, ('id', 'column_id', 'user_id', 'title', 'message', 'url', 'date'))
		for p in page(req, req.store.find('push', column_id=ival(req.q.get('column_id')))))


@route('/reminder/push.php')
def global_push(req):
	"""A manager's push to all users of the chosen sexes (manager.Push); kept for reminder/history.php."""
	s = req.store
	sexes = [ival(x, -9) for x in req.q.get('sexes', '').split(',') if x]
	if not sexes: return 'Error:No sex chosen.'
	p = s.add('gpush', user_id=req.uid, title=req.q.get('title', ''), message=req.q.get('message', ''),
		url=req.q.get('url', ''), sexes=req.q['sexes'], create_date=now())
	n = 0
	for u in s.find('user', lambda u: ival(u.get('sex'), -1) in sexes):
		notify(s, u['id'], p['title'], p['message'], p['url'], from_id=req.uid)
		n += 1
	return '%d' % n


@route('/reminder/history.php')
def global_push_history(req):
	return lines(pick(p, ('id', 'title', 'message', 'url', 'create_date')) for p in page(req, req.store.find('gpush')))


# ---------------- questions and answers ----------------
QUESTION_KEYS = ('id user_id user_domain user_sex create_date only_friend priority disabled deny_reason title content pictures '
	'links xml comment_number zan_number').split()


def question_line(s, x):
	x = dict(x, comment_number=len(s.find('answer', qid=x['id'])))
	return line(pick(x, QUESTION_KEYS))


@route('/question_submit.php')
def question_submit(req):
	s, uid = req.store, who(req)
	u = s.get('user', uid) or {}
	x = s.add('question', user_id=uid, user_domain=u.get('domain', req.q.get('user_domain', '')),
		user_sex=ival(req.q.get('user_sex')), create_date=now(), only_friend=ival(req.q.get('only_friend')), priority=0,
		disabled=0, deny_reason='', title=req.q.get('title', ''), content=req.q.get('content', ''),
		pictures=req.q.get('pictures', ''), links=req.q.get('links', ''), xml=req.q.get('xml', ''), zan_number=0,
		category=req.q.get('category', ''), province=req.q.get('user_province', ''), city=req.q.get('user_city', ''))
	return '_OK_\r\n' + question_line(s, x)


@route('/question_list.php')
@route('/search.php', 'q')
def question_list(req):
	s, mode, uid = req.store, ival(req.q.get('mode')), ival(req.q.get('userid') or req.uid)
	query = req.q.get('query', '').lower()
	labelled = {l['qid'] for l in s.find('qlabel', label=req.q.get('label', ''))}
	coaches = {u['id'] for u in s.find('user', is_coach=2)}
	def keep(x):
		d = ival(x.get('disabled'))
		if query and query not in (x.get('title', '') + x.get('content', '')).lower(): return False
		if req.path == '/search.php' and req.q.get('userid'): return x['user_id'] == uid
		if mode == 2: return x['user_id'] == uid
		if mode == 3: return d == 1
		if mode == 4: return d == -1
		if d != 0: return False
		if mode == 5: return x['user_id'] in coaches
		if mode == 6: return x['user_id'] not in coaches
		if mode == 104: return x['id'] in labelled
		return True
	return '\r\n'.join(question_line(s, x) for x in page(req, s.find('question', keep)))


@route('/question_detail.php')
def question_detail(req):
	x = req.store.get('question', req.q.get('qid'))
	return question_line(req.store, x) if x else 'Error:No such question.'


@route('/question_recommend.php')
def question_recommend(req):
	cur = ival(req.q.get('current'))
	rows = [x for x in req.store.find('question', disabled=0) if x['id'] != cur]
	rows.sort(key=lambda x: (ival(x.get('priority')), x['id']), reverse=True)
	return '\r\n'.join(question_line(req.store, x) for x in rows[:10])


@route('/question_approve.php')
def question_approve(req):
	mode = req.q.get('mode', '')
	if mode == 'remove':
		if req.store.get('question', req.q.get('qid')) is None: return 'Error:No such question.'
		req.store.delete('question', req.q.get('qid'))
		return '_OK_'
	kw = {'title': req.q['title']} if req.q.get('title') else {}
	if mode in ('approve', '0'): kw.update(disabled=0, deny_reason='')
	elif mode in ('deny', '-1'): kw.update(disabled=-1, deny_reason=req.q.get('deny_reason', ''))
	if req.q.get('priority'): kw['priority'] = ival(req.q['priority'])
	x = req.store.update('question', req.q.get('qid'), **kw)
	return '_OK_' if x else 'Error:No such question.'


@route('/number.php', 'q')
def question_number(req):
	s = req.store
	coaches = {u['id'] for u in s.find('user', is_coach=2)}
	seen = s.one('qseen', user_id=req.uid) or s.add('qseen', user_id=req.uid, last=0)
	rows = s.find('question', lambda x: x['id'] > ival(seen['last']), disabled=0)
	all_rows = s.find('question', disabled=0)
	if req.q.get('total') == 'true' and all_rows: s.update('qseen', seen['id'], last=all_rows[0]['id'])
	return '%d,%d,%d' % (len(all_rows), len([x for x in rows if x['user_id'] in coaches]),
		len([x for x in rows if x['user_id'] not in coaches]))


@route('/label/list.php', 'q')
def q_labels(req):
	if req.q.get('qid'): return '\r\n'.join(l['label'] for l in req.store.find('qlabel', qid=ival(req.q['qid'])))
	return label_directory(req, req.store.find('qlabel'))


@route('/label/add.php', 'q')
@route('/label/remove.php', 'q')
def q_label_edit(req):
	qid, label = ival(req.q.get('qid')), req.q.get('label', '')
	for l in req.store.find('qlabel', qid=qid, label=label): req.store.delete('qlabel', l['id'])
	if req.path.endswith('add.php') and label: req.store.add('qlabel', qid=qid, label=label)
	return '_OK_'


ANSWER_KEYS = ('id', 'user_id', 'user_sex', 'user_city', 'selection', 'comment', 'answer_date', 'mix_item')


@route('/add.php', 'a')
def answer_add(req):
	s, uid = req.store, who(req)
	u = s.get('user', uid) or {}
	qid = ival(req.q.get('qid'))
	if s.get('question', qid) is None: return 'Error:No such question.'
	if 'option_index' in req.q:
		for r in s.find('answer', qid=qid, user_id=uid, mix_item=req.q.get('mixitem') or req.q.get('mix_item', '')):
			if r.get('selection', '') != '': s.delete('answer', r['id'])
	s.add('answer', qid=qid, user_id=uid, user_sex=u.get('sex', 0), user_city=req.q.get('user_city') or u.get('city', ''),
		selection=req.q.get('option_index', ''), comment=req.q.get('comment', ''), answer_date=now(),
		mix_item=req.q.get('mixitem') or req.q.get('mix_item', ''))
	return '_OK_'


@route('/list.php', 'a')
@route('/answers.php')
def answer_list(req):
	rows = req.store.find('answer', qid=ival(req.q.get('qid')))
	if req.q.get('idonly') == 'true': return ','.join(sorted({str(r['user_id']) for r in rows}))
	if req.q.get('mixitem'): rows = [r for r in rows if r['mix_item'] == req.q['mixitem']]
	if req.q.get('userid'): rows = [r for r in rows if str(r['user_id']) == req.q['userid']]
	return lines(pick(r, ANSWER_KEYS) for r in page(req, rows))


@route('/remove.php', 'a')
def answer_remove(req):
	req.store.delete('answer', req.q.get('aid'))
	return '_OK_'


@route('/rate.php')
def answer_rate(req):
	rows = [r for r in req.store.find('answer', qid=ival(req.q.get('qid'))) if r.get('selection', '') != '']
	if req.q.get('mode') == 'sync':
		return choice_data([r for r in rows if r['mix_item'] == req.q.get('mixitem')], 'selection')
	return choice_lines(rows, 'selection', ival(req.q.get('mode')), req.q.get('mixitem'))


@route('/answered_item.php')
def answered_item(req):
	rows = [r for r in req.store.find('answer', qid=ival(req.q.get('qid')), user_id=who(req)) if r.get('selection', '') != '']
	return my_map(rows, 'selection')


@route('/answered_check.php')
def answered_check(req):
	return 'true' if req.store.find('answer', qid=ival(req.q.get('qid')), user_id=who(req)) else 'false'


# ---------------- medals, awards ----------------
MEDAL_KEYS = ('medal_id user_id user_sex user_domain type add_date column_id column_domain column_name content_id action_id '
	'action_number').split()


def medal_line(m):
	return line(pick(dict(m, medal_id=m['id']), MEDAL_KEYS))


@route('/list.php', 'medal')
def medal_list(req):
	eq = {'user_id': ival(req.q.get('user_id'))}
	if req.q.get('type'): eq['type'] = req.q['type']
	return '\r\n'.join(medal_line(m) for m in page(req, req.store.find('medal', **eq)))


@route('/get_by_user.php')
def medal_by_user(req):
	rows = req.store.find('medal', user_id=ival(req.q.get('user_id')))
	return ''.join('%s=%d;' % (t, len([m for m in rows if m['type'] == t])) for t in ('action_1', 'action_10', 'action_100'))


@route('/total.php')
def awards_total(req):
	return str(len(req.store.find('medal', user_id=ival(req.q.get('user_id')))))


# ---------------- feedback ----------------
FEEDBACK_KEYS = ('id', 'type', 'user_id', 'create_date', 'message', 'finish_user', 'finish_date', 'finish_message')


@route('/add.php', 'feedback')
def feedback_add(req):
	if not req.q.get('message'): return 'Error:Empty message.'
	req.store.add('feedback', type=ival(req.q.get('type')), user_id=req.uid, create_date=now(), message=req.q['message'],
		finish_user='', finish_date='', finish_message='')
	return '_OK_'


@route('/list.php', 'feedback')
def feedback_list(req):
	done = req.q.get('mode') == '1'
	rows = req.store.find('feedback', lambda f: bool(f.get('finish_date')) == done)
	return lines((pick(f, FEEDBACK_KEYS) for f in page(req, rows)), uri=('message', 'finish_message'))


@route('/reply.php')
def feedback_reply(req):
	f = req.store.update('feedback', req.q.get('feedback'), finish_user=req.uid, finish_date=now(), finish_message=req.q.get('message', ''))
	if f is None: return 'Error:No such feedback.'
	notify(req.store, f['user_id'], 'feedback', req.q.get('message', ''), from_id=-1)
	return '_OK_'


# ---------------- companies, gyms, promotion, names ----------------
@route('/companies.php')
def companies(req):
	rows = req.store.find('company')
	if req.q.get('bySite') == '1': rows = [c for c in rows if c.get('site')]
	return lines(pick(c, ('shortname', 'name', 'site', 'icon')) for c in rows)


@route('/register_company.php')
def register_company(req):
	s = req.store
	me = req.me()
	if me is None: return 'Error:unknown user'
	short, name = req.q.get('company', ''), req.q.get('username', '')
	if not short or not name: return 'Error:Empty name.'
	if not s.one('company', shortname=short):
		s.add('company', shortname=short, name=short, site=req.q.get('company_site', ''), icon='', group='')
	if s.one('user', username=name): return 'Error:%s exists.' % name
	pw = req.q.get('userpassword', '')
	u = s.add('user', sim_id='', username=name, userpassword=pw if len(pw) == 32 else md5(pw), sex=ival(req.q.get('usersex')),
		company=short, company_site=req.q.get('company_site', ''), create_date=now(), is_coach=0, labels='',
		birthday=req.q.get('userbirthday', ''))
	s.update('user', u['id'], domain=user_domain(u['id']))
	return '_OK_'


GYM_KEYS = ('name', 'price', 'city', 'address', 'phone', 'icon', 'gym', 'branch')


@route('/gyms.php')
def gyms(req):
	if req.q.get('company') is not None and req.q.get('mode') is None:        # WebLink page
		rows = req.store.find('gym', company=req.q['company'])
		return '<html><body>%s</body></html>' % ''.join('<p>%s</p>' % esc(g['name']) for g in rows), 200, 'text/html; charset=utf-8'
	label = req.q.get('label', '')
	rows = req.store.find('gym', lambda g: not label or label in (g.get('company'), g.get('city'), g.get('label')))
	return lines(pick(g, GYM_KEYS) for g in rows)


GAC_KEYS = ('id company gym branch create_time userid userdomain usersex username realname confirm_date confirm_time '
	'confirm_user price purchase_id').split()


@route('/gym_confirm.php')
def gym_confirm(req):
	s = req.store
	g = dict((k, req.q.get(k, '')) for k in ('company', 'gym', 'branch', 'userid', 'userdomain', 'usersex', 'username',
		'realname', 'create_time', 'price', 'purchase_id'))
	if s.one('gymaccess', **{k: g[k] for k in ('company', 'gym', 'branch', 'userid', 'create_time')}):
		return 'Alert:Already confirmed.'
	s.add('gymaccess', confirm_date=now()[:10], confirm_time=now()[11:], confirm_user=req.uid, **g)
	return '_OK_' + g['username']


@route('/gym_access_list.php')
def gym_access_list(req):
	eq = {k: req.q[k] for k in ('company', 'gym', 'branch') if req.q.get(k)}
	return lines(pick(g, GAC_KEYS) for g in page(req, req.store.find('gymaccess', **eq)))


def promo_xml(rows):
	return '<promotion>%s</promotion>' % ''.join('<item column="%s" icon="%s" title="%s" url="%s"/>' % (
		p.get('column_id', ''), esc(p.get('icon', '')), esc(p.get('title', '')), esc(p.get('url', ''))) for p in rows)


@route('/promotion.php')
def promotion(req):
	me = req.me() or {}
	rows = req.store.find('promotion', company=me.get('company', '')) if me.get('company') else []
	if not rows:
		rows = [{'column_id': c['id'], 'icon': c.get('icon', '')} for c in req.store.find('column', lambda c: ival(c.get('priority')) > 0, disabled=0)[:5]]
	return promo_xml(rows), 200, 'text/xml; charset=utf-8'


@route('/promotion_company.php')
def promotion_company(req):
	return promo_xml(req.store.find('promotion', company=req.q.get('company', ''))), 200, 'text/xml; charset=utf-8'


@route('/promotion_company_add.php')
def promotion_company_add(req):
	req.store.add('promotion', **{k: req.q.get(k, '') for k in ('company', 'column_id', 'title', 'icon', 'url')})
	return '_OK_'


@route('/promotion_company_remove.php')
def promotion_company_remove(req):
	for p in req.store.find('promotion', company=req.q.get('company', '')):
		if p['column_id'] == req.q.get('column_id', '') and p['url'] == req.q.get('url', ''): req.store.delete('promotion', p['id'])
	return '_OK_'


@route('/namelist.php')
def namelist(req):
	return ','.join(shown_name(req.store.get('user', i)) for i in re.findall(r'\d+', req.q.get('ids', '')))  # "1,2" or a scope "[1][2]"


# ---------------- manager: refund queues ----------------
CASHREFUND_KEYS = ('id user_id request_date total_value cash_value commission finished finish_date finish_manager deny_reason '
	'card_bank card_bank_branch card_no card_owner').split()
COUPONREFUND_KEYS = ('id coupon_id user_id transaction_src transaction_value transaction_id out_trade_no request_date finished '
	'finish_date finish_manager deny_reason').split()


def queue(kind, keys):
	def fn(req):
		done = req.q.get('finished') == 'true'
		rows = req.store.find(kind, lambda r: (ival(r.get('finished')) != 0) == done)
		return lines(pick(r, keys) for r in page(req, rows))
	return fn


route('/pay/cash_refund_queue.php')(queue('cashrefund', CASHREFUND_KEYS))
route('/pay/coupon_refund_queue.php')(queue('couponrefund', COUPONREFUND_KEYS))


def status(kind):
	def fn(req):
		s = req.store
		r = s.get(kind, req.q.get('refund_id'))
		if r is None: return 'Error:No such request.'
		st = ival(req.q.get('finished'))
		s.update(kind, r['id'], finished=st, finish_date=now(), finish_manager=req.uid, deny_reason=req.q.get('extra', '') if st < 0 else '')
		if kind == 'cashrefund' and st < 0: cash_entry(s, r['user_id'], fval(r['total_value']), 'refund_denied', r['id'])
		if kind == 'couponrefund' and st > 0: s.update('coupon', r['coupon_id'], consumed=1, consume_date=now(), consume_type='refund')
		notify(s, r['user_id'], kind, req.q.get('extra', ''))
		return '_OK_'
	return fn


route('/pay/cash_refund_status.php')(status('cashrefund'))
route('/pay/coupon_refund_status.php')(status('couponrefund'))
