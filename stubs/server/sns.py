# Stand-in endpoints of torsalor.up.sns (identity, friends, photos, favorites, notices, chat, pay), written
# from the client's requests and parsers.
import secrets, time
from core import route, line, lines, page, now, md5, ival, fval, NUSERS, uenc

PROFILE_TEXT = ('forbidden forbidden_reason photo slogan username usercode device_id device_brand device_model country '
	'province city district address company company_site coach_name coach_id coach_intro coach_homepage coach_phone '
	'coach_qq coach_resume coach_qualifications coach_requestdate coach_deny_reason real_id').split()
PROFILE_RAW = ('notice_alert accept_time accept sex userpassword phone_number phone_number_2 grade score_access '
	'score_attractive create_date source login_times last_login loc_time loc_error_code loc_latitude loc_lontitude '
	'loc_radius is_coach').split()
SYNC_KEYS = ('notice_alert accept_time accept slogan username userpassword usercode device_id device_brand device_model '
	'province city district address loc_time loc_error_code loc_latitude loc_lontitude loc_radius sex').split()


def user_domain(uid):
	return 'u%d' % ((uid - 1) % NUSERS + 1)


def profile(u, full=True):
	"""The profile record the client maps (User.mapping / UserItem). Managers: user 1 and devices whose id starts 'manager-'."""
	d = {k: u.get(k, '') for k in ['id', 'domain', 'labels'] + PROFILE_RAW + PROFILE_TEXT}
	if full:
		d.update(sim_id=u.get('sim_id', ''), filedomain=u['domain'] + '.upapp.example',
			videodomain=u['domain'] + '.upapp.example',
			manage='true' if u['id'] == 1 or str(u.get('sim_id', '')).startswith('manager-') else 'false')
	return d


def shown_name(u):
	return (u or {}).get('coach_name') or (u or {}).get('username') or 'User%s' % (u or {}).get('id', '')


def notify(store, uid, title, content='', url='', icon='', from_id=-1):
	# user_id as MyNotice reads it: the recipient, whose tap marks it read; below 0 for a notice of the system.
	store.add('notice', user_id=ival(uid) if from_id >= 0 else -1, to=ival(uid), date=now(), title=title, content=content, icon=icon, url=url, status=0)


@route('/register.php')
def register(req):
	s = req.store
	sim = req.q.get('sim_id', '')
	u = s.one('user', sim_id=sim) if sim not in ('', 'null') else None
	if u is None:
		if sim in ('', 'null'): sim = secrets.token_hex(8)
		u = s.add('user', sim_id=sim, source=req.q.get('source', ''), create_date=now(), login_times=0,
			sex=-1, notice_alert=0, accept_time=0, accept='', is_coach=0, grade=0, score_access=0, score_attractive=0,
			labels='')
		u['domain'] = user_domain(u['id'])
	u['login_times'] = ival(u.get('login_times')) + 1
	u['last_login'] = now()
	return line(profile(s.put('user', u)))


@route('/sync.php')
def sync(req):
	u = req.me()
	if u is None: return 'Error:unknown user'
	for k in SYNC_KEYS:
		if k in req.q and req.q[k] != 'null': u[k] = req.q[k]
	return line(profile(req.store.put('user', u)))


@route('/changeAccount.php')
def change_account(req):
	s, me = req.store, req.me()
	sim = req.q.get('sim_id', '')
	if 'username' not in req.q:          # "new account": free this device for a fresh registration
		if me: s.update('user', me['id'], sim_id='')
		return '_OK_'
	name, pw = req.q.get('username', ''), req.q.get('password', '')
	target = next((u for u in s.find('user') if name and (u.get('username') == name or str(u['id']) == name)), None)
	if target is None: return 'Error:No such user.'
	if not pw or target.get('userpassword') != pw: return 'Error:Wrong password.'
	for u in s.find('user', sim_id=sim):
		s.update('user', u['id'], sim_id='')
	s.update('user', target['id'], sim_id=sim)
	return '_OK_'


@route('/profile.php')
def profile_get(req):
	u = req.store.get('user', req.q.get('userid'))
	return line(profile(u, False)) if u else 'Error:Null user item.'


@route('/search.php', 'user')
def user_search(req):
	mode, q, label = ival(req.q.get('mode')), req.q.get('query', '').lower(), req.q.get('label', '')
	def ok(u):
		if mode == 99: return u.get('company') == label
		if mode in (2, 1, -1) and ival(u.get('is_coach')) != mode: return False
		return not q or any(q in str(u.get(k, '')).lower() for k in ('username', 'usercode', 'coach_name', 'id'))
	rows = page(req, req.store.find('user', ok))
	if mode == 99:
		for u in rows: u.setdefault('coach_name', ''); u.setdefault('username', '')
	return lines(profile(u, False) for u in rows)


@route('/locations.php')
def locations(req):
	key = 'city' if req.q.get('mode') == 'city' else 'province'
	return '\r\n'.join(sorted({u.get(key) for u in req.store.find('user') if u.get(key) and u.get(key) != 'null'}))


@route('/change_company.php', 'user')
def user_company(req):
	req.store.update('user', req.q.get('user_id') or req.uid, company=req.q.get('company', ''),
		company_site=req.q.get('company_site', ''))
	return '_OK_'


@route('/training_labels.php')
def training_labels(req):
	seen = []
	for u in req.store.find('user'):
		for l in (u.get('labels') or '').split(','):
			if l and l not in seen: seen.append(l)
	return '\r\n'.join(seen)


@route('/label/list.php', 'user')
def user_labels(req):
	u = req.store.get('user', req.q.get('user_id'))
	return '\r\n'.join(l for l in ((u or {}).get('labels') or '').split(',') if l)


@route('/label/add.php', 'user')
@route('/label/remove.php', 'user')
def user_label_edit(req):
	u = req.store.get('user', req.q.get('user_id'))
	if u is None: return 'Error:unknown user'
	labels = [l for l in (u.get('labels') or '').split(',') if l and l != req.q.get('label')]
	if req.path.endswith('add.php'): labels.append(req.q.get('label', ''))
	req.store.update('user', u['id'], labels=','.join(labels))
	return '_OK_'


@route('/bankcard_info.php')
def bankcard(req):
	uid = ival(req.q.get('userid') or req.uid)
	u = req.store.get('user', uid) or {}
	card = req.store.one('bankcard', user_id=uid) or {}
	return line({'user_id': uid, 'card_bank': card.get('card_bank', ''), 'card_bank_branch': card.get('card_bank_branch', ''),
		'card_no': card.get('card_no', ''), 'coach_name': u.get('coach_name', '')})


@route('/coachedit.php')
def coach_edit(req):
	me = req.me()
	if me is None: return 'Error:unknown user'
	for k in ('coach_name', 'coach_id', 'coach_phone', 'coach_qq', 'coach_intro', 'coach_homepage', 'coach_qualifications'):
		if k in req.q: me[k] = req.q[k]
	me.update(is_coach=1, coach_requestdate=now(), coach_deny_reason='')
	req.store.put('user', me)
	card = req.store.one('bankcard', user_id=me['id']) or req.store.add('bankcard', user_id=me['id'])
	req.store.update('bankcard', card['id'], **{k: req.q.get(k, '') for k in ('card_bank', 'card_bank_branch', 'card_no')})
	return '_OK_'


@route('/reset_password.php')
def reset_password(req):
	req.store.update('user', req.q.get('userid'), userpassword='')
	return '_OK_'


@route('/forbidden.php')
def forbidden(req):
	days = ival(req.q.get('days'))
	until = '' if days < 0 else time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(time.time() + days * 86400))
	req.store.update('user', req.q.get('userid'), forbidden=until, forbidden_reason=req.q.get('forbidden_reason', ''))
	return '_OK_'


@route('/coachapprove.php')
def coach_approve(req):
	action = req.q.get('action')
	state = {'approve': 2, 'deny': -1, 'remove': 0}.get(action, 0)
	u = req.store.update('user', req.q.get('userid'), is_coach=state, coach_deny_reason=req.q.get('reason', ''))
	if u: notify(req.store, u['id'], 'coach ' + str(action), req.q.get('reason', ''))
	return '_OK_'


# ---- friends ----
def friend_line(f):
	return line({'id': f['friend_id'], 'domain': f.get('domain', ''), 'sex': f.get('sex', 0),
		'nickname': f.get('nickname', ''), 'status': f.get('status', 0)})


def set_friend(s, owner, fid, **kw):
	f = s.one('friend', owner=ival(owner), friend_id=ival(fid))
	if f is None:
		u = s.get('user', fid) or {}
		f = s.add('friend', owner=ival(owner), friend_id=ival(fid), domain=u.get('domain', ''), sex=u.get('sex', 0),
			nickname=shown_name(u), status=0)
	f.update(kw)
	return s.put('friend', f)


@route('/all.php')
def friends_all(req):
	return '\r\n'.join(friend_line(f) for f in req.store.find('friend', owner=req.uid))


@route('/add.php', 'friend')
def friend_add(req):
	s, fid = req.store, req.q.get('friend_id')
	if s.get('user', fid) is None: return 'Error:unknown user'
	kw = dict(domain=req.q.get('friend_domain', ''), sex=ival(req.q.get('friend_sex')))
	if req.q.get('friend_nickname'): kw['nickname'] = req.q['friend_nickname']
	if req.q.get('attention') == '-1':
		f = set_friend(s, req.uid, fid, status=-1, **kw)
	else:
		f = set_friend(s, req.uid, fid, status=0, **kw)
		back = s.one('friend', owner=ival(fid), friend_id=req.uid)
		if back is None or ival(back.get('status')) != -1:
			set_friend(s, fid, req.uid, status=0, nickname=req.q.get('counterpart_nickname') or shown_name(req.me()))
	return friend_line(f)


@route('/nickname.php')
def friend_nickname(req):
	set_friend(req.store, req.uid, req.q.get('friend_id'), nickname=req.q.get('friend_nickname', ''))
	return '_OK_'


@route('/setBlack.php')
def friend_black(req):
	set_friend(req.store, req.uid, req.q.get('friend_id'), status=-1)
	return '_OK_'


@route('/delete.php')
def friend_delete(req):
	f = req.store.one('friend', owner=req.uid, friend_id=ival(req.q.get('friend_id')))
	if f: req.store.delete('friend', f['id'])
	return '_OK_'


@route('/checkBlack.php')
def check_black(req):
	f = req.store.one('friend', owner=ival(req.q.get('friend_id')), friend_id=req.uid)
	return 'true' if f and ival(f.get('status')) == -1 else 'false'


@route('/mark_get.php')
def mark_get(req):
	m = req.store.one('mark', owner=req.uid, userid=ival(req.q.get('userid')))
	from core import enc
	return enc(m['content']) if m else ''


@route('/mark_set.php')
def mark_set(req):
	m = req.store.one('mark', owner=req.uid, userid=ival(req.q.get('userid'))) or \
		req.store.add('mark', owner=req.uid, userid=ival(req.q.get('userid')))
	req.store.update('mark', m['id'], content=req.q.get('content', ''))
	return '_OK_'


# ---- photos ----
@route('/photo/all.php')
def photo_all(req):
	rows = req.store.find('photo', userid=ival(req.q.get('id')))
	rows.sort(key=lambda p: (ival(p.get('order')), p['id']), reverse=True)
	return lines(rows)


@route('/photo/add.php')
def photo_add(req):
	for url in req.q.get('photos', '').split(','):
		if url.strip():
			req.store.add('photo', userid=req.uid, photo=url.strip(), order=0, add_date=now())
	me = req.me()
	if me and not me.get('photo'):
		first = req.q.get('photos', '').split(',')[0].strip()
		if first: req.store.update('user', me['id'], photo=first)
	return '_OK_'


@route('/photo/remove.php')
def photo_remove(req):
	p = req.store.get('photo', req.q.get('photoid'))
	if p and p['userid'] == req.uid: req.store.delete('photo', p['id'])
	return '_OK_'


@route('/photo/setOrder.php')
def photo_order(req):
	p = req.store.get('photo', req.q.get('photoid'))
	if p is None: return 'Error:no photo'
	if req.q.get('mode') == 'cover':
		top = max([ival(x.get('order')) for x in req.store.find('photo', userid=p['userid'])] + [0])
		req.store.update('photo', p['id'], order=top + 1)
		req.store.update('user', p['userid'], photo=p['photo'])
	else:
		req.store.update('photo', p['id'], order=ival(req.q.get('order')))
	return '_OK_'


@route('/photo/number.php')
def photo_number(req):
	return str(len(req.store.find('photo', userid=ival(req.q.get('userid')))))


# ---- favorites ----
@route('/favorite/list.php')
def fav_list(req):
	return lines({k: f.get(k, '') for k in ('id', 'icon', 'url', 'title', 'content', 'date', 'star')}
		for f in req.store.find('favorite', user_id=req.uid))


@route('/favorite/add.php')
def fav_add(req):
	req.store.add('favorite', user_id=req.uid, icon=req.q.get('icon', ''), url=req.q.get('url', ''),
		title=req.q.get('title', ''), content=req.q.get('content', ''), date=now(), star=0)
	return '_OK_'


@route('/favorite/remove.php')
def fav_remove(req):
	f = req.store.get('favorite', req.q.get('fid'))
	if f and f['user_id'] == req.uid: req.store.delete('favorite', f['id'])
	return '_OK_'


@route('/favorite/rating.php')
def fav_rating(req):
	req.store.update('favorite', req.q.get('fid'), star=ival(req.q.get('star')))
	return '_OK_'


# ---- notices ----
@route('/notice/list.php')
def notice_list(req):
	return lines({k: n.get(k, '') for k in ('id', 'user_id', 'date', 'title', 'content', 'icon', 'url', 'status')}
		for n in page(req, req.store.find('notice', to=req.uid)))


@route('/notice/setread.php')
def notice_read(req):
	for n in req.store.find('notice', to=req.uid):
		if req.q.get('mode') == 'all' or str(n['id']) == req.q.get('nid'):
			req.store.update('notice', n['id'], status=1)
	return '_OK_'


@route('/notice/hasunread.php')
def notice_unread(req):
	return '1' if req.store.find('notice', to=req.uid, status=0) else '0'


# ---- chat: store-and-forward ----
CHAT_KEYS = ('id', 'fromId', 'fromDomain', 'fromSex', 'fromDate', 'toId', 'toDomain', 'toSex', 'toDate', 'message', 'files', 'links')


def chat_line(c):
	return line({k: c.get(k, '') for k in CHAT_KEYS}, uri=('message', 'files', 'links'))


@route('/share/add.php')
def share_add(req):
	from core import dec
	raw = req.raw.get('message', '')
	m = dec(raw)
	msg = m if m.startswith('link:') or m.startswith('map:') else raw
	if not req.q.get('toId') or not req.q.get('fromId'): return 'Error:no receiver'
	column = req.label.startswith('c')
	c = req.store.add('chat', fromId=req.q['fromId'], fromDomain=req.q.get('fromDomain', ''), fromSex=ival(req.q.get('fromSex')),
		fromDate=int(time.time() * 1000), toId=req.q['toId'], toDomain=req.q.get('toDomain', ''),
		toSex=ival(req.q.get('toSex')), toDate=-1, message=msg, files=req.raw.get('files', ''), links=req.raw.get('links', ''),
		username=req.q.get('username', ''), at=req.q.get('at', ''), column=req.q['toId'] if column else '')
	if column:
		for uid in filter(None, c['at'].split(',')):
			notify(req.store, uid, c['username'], msg)
	return chat_line(c)


@route('/share/get.php')
def share_get(req):
	s = req.store
	if 'column' in req.q:        # a column's chat room (noza ColumnChat)
		rows = s.find('chat', column=req.q['column'])
		if req.q.get('lastid'): rows = [r for r in rows if r['id'] < ival(req.q['lastid'])]
		if req.q.get('firstid'): rows = [r for r in rows if r['id'] > ival(req.q['firstid'])]
		return '\r\n'.join(chat_line(c) for c in reversed(rows[:20]))
	rows = [c for c in s.find('chat', toId=str(req.uid), column='') if ival(c.get('toDate')) <= 0]
	if not rows: return '_NONE_'
	return '\r\n'.join(['total=%d;' % len(rows)] + [chat_line(c) for c in reversed(rows)])


@route('/share/done.php')
def share_done(req):
	c = req.store.get('chat', req.q.get('shareid'))
	if c is None or c['toId'] != str(req.uid): return 'Error:no such share'
	req.store.update('chat', c['id'], toDate=ival(req.q.get('toDate'), 1))
	return '_OK_'


@route('/share/remove.php')
def share_remove(req):
	req.store.delete('chat', req.q.get('share_id'))
	return '_OK_'


# ---- pay: cash, coupons (the billing service itself is not rebuilt) ----
def balance(s, uid):
	rows = s.find('cash', user_id=ival(uid))
	return rows[0]['balance'] if rows else 0.0


def cash_entry(s, uid, value, src, src_id='', extra='', title=''):
	b = round(fval(balance(s, uid)) + value, 2)
	return s.add('cash', user_id=ival(uid), value=value, balance=b, debt_src=src, debt_src_id=src_id,
		debt_src_extra=extra, create_date=now(), title=title)


def check_password(req):
	me = req.me()
	return me is not None and me.get('userpassword') and me.get('userpassword') == req.q.get('password')


@route('/pay/cash.php')
def cash(req):
	return lines({k: c.get(k, '') for k in ('id', 'user_id', 'value', 'balance', 'debt_src', 'debt_src_id', 'debt_src_extra',
		'create_date', 'title')} for c in page(req, req.store.find('cash', user_id=ival(req.q.get('userid') or req.uid))))


@route('/pay/cash_deposite.php')
def cash_deposit(req):
	if not check_password(req): return 'Error:Wrong password.'
	paid = req.store.one('payment', out_trade_no=req.q.get('out_trade_no', ''), paid='true')
	if paid is None: return 'Error:Not paid.'      # pay stand-in: nothing is ever paid
	return '_OK_'


@route('/pay/cash_refund_request.php')
def cash_refund_request(req):
	if not check_password(req): return 'Error:Wrong password.'
	want = fval(req.q.get('cash_want'))
	if want <= 0 or want > fval(balance(req.store, req.uid)): return 'Error:Not enough cash.'
	card = req.store.one('bankcard', user_id=req.uid) or {}
	r = req.store.add('cashrefund', user_id=req.uid, request_date=now(), total_value=want, cash_value=want, commission=0,
		finished=0, finish_date='', finish_manager='', deny_reason='', **{k: card.get(k, '') for k in ('card_bank', 'card_bank_branch', 'card_no')},
		card_owner=(req.me() or {}).get('coach_name', ''))
	cash_entry(req.store, req.uid, -want, 'refund', r['id'])
	return '_OK_'


@route('/pay/coupon_delivery.php')
def coupon_delivery(req):
	me = req.me()
	if not check_password(req): return 'Error:Wrong password.'
	for uid in filter(None, req.q.get('users', '').split(',')):
		req.store.add('coupon', user_id=ival(uid), src='user', src_id=str(req.uid), type=req.q.get('type', 'coupon'),
			price=fval(req.q.get('price')), expire_date=req.q.get('expire', ''), issue_date=now(), transaction_src='',
			transaction_id='', transaction_value=0, consume_limitation=req.q.get('consume_limitation', ''), consumed=0,
			consume_date='', consume_type='', consume_value=0, icon='', title=shown_name(me), description='', src_description='')
	return '_OK_'


COUPON_KEYS = ('id user_id src src_id type price expire_date issue_date transaction_src transaction_id transaction_value '
	'consume_limitation consumed consume_date consume_type consume_value icon title description src_description').split()


@route('/pay/coupons.php')
def coupons(req):
	today = now()[:10]
	lim = req.q.get('limitation')
	def ok(c):
		if ((c.get('expire_date') or '9999') < today) != (req.q.get('expired') == '1'): return False
		if ival(c.get('consumed')) and req.q.get('expired') != '1': return False     # spent (used or refunded): no longer offered
		# a purchase's limitation lists its terms ("[coach:5][column:7]"); a coupon fits when its own term is one of them
		return lim is None or not c.get('consume_limitation') or c['consume_limitation'] in lim
	return lines({k: c.get(k, '') for k in COUPON_KEYS} for c in page(req, req.store.find('coupon', ok, user_id=ival(req.q.get('userid') or req.uid))))


@route('/pay/coupon_refund_request.php')
def coupon_refund_request(req):
	c = req.store.get('coupon', req.q.get('coupon_id'))
	if c is None or c['user_id'] != req.uid: return 'Error:No such coupon.'
	req.store.add('couponrefund', coupon_id=c['id'], user_id=req.uid, transaction_src=c.get('transaction_src', ''),
		transaction_value=c.get('transaction_value', 0), transaction_id=c.get('transaction_id', ''), out_trade_no='',
		request_date=now(), finished=0, finish_date='', finish_manager='', deny_reason='')
	return '_OK_'


@route('/pay/money.php')
def money(req):
	return str(max(0.0, fval(balance(req.store, req.q.get('userid') or req.uid))))


@route('/pay/orderquery')
def wx_orderquery(req):
	# WeChat pay stand-in: every order is unpaid.
	import re
	m = re.search(rb'<out_trade_no>(?:<!\[CDATA\[)?([^<\]]*)', req.body or b'')
	no = m.group(1).decode() if m else ''
	return ('<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>SUCCESS</result_code>'
		'<out_trade_no>%s</out_trade_no><trade_state>NOTPAY</trade_state><trade_state_desc>unpaid</trade_state_desc></xml>' % no,
		200, 'text/xml; charset=utf-8')
