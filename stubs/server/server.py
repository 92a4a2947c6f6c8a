#!/usr/bin/env python3
# Stand-in for the app's backend, which can't be had: a small working replacement of the HTTP server the
# current edition talks to (the endpoints of noza.py, sns.py and util.py), own code written from the client's
# requests and parsers. It stores what the app sends (sqlite3 in --data) and answers from it. Pay (WeChat)
# answers unpaid; map images and external pages are plain stand-ins.
#
#   python3 stubs/server/server.py [--port 80] [--https-port 443] [--data DIR] [--verbose]
#   python3 stubs/server/server.py --write-hosts stubs/server/hosts
# The JVM reaches it with -Djdk.net.hosts.file=stubs/server/hosts and, for https, with
# -Djavax.net.ssl.trustStore=<data>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
import argparse, os, shutil, ssl, subprocess, sys, tempfile, time
sys.dont_write_bytecode = True
os.environ['TZ'] = '<+08>-8'; time.tzset()   # the app reads server times as GMT+8: every local time here is in it
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import core, sns, noza, util   # noqa: F401  (the modules register their routes)

# Host names the code uses (grep "http://" in src/main/java); "domain" stands for a handed-out domain label.
HOSTS = '''a.app.example a.qa-app.example a.qa-service.example a.qa-site.example a.qsite.example a.questions.example
a.quizhost.example a.server.example a.service.example a.sns.example a.survey.example answers.example api.example
api.qa-service.example api.questions.example api.sample-service.example app-server.example app.example assets.example
awards.example chemical.appserver.example chemical.recommend.example chemical.service.example chemical.sns.example
column.app-host.example column.app.example column.example column.fitness.example column.host.example
column.qa-app.example column.questions.example column.sample.example column.service.example column.site.example
feedback.app.example feedback.example feedback.qa-app.example feedback.qa-service.example feedback.questions.example
feedback.service.example feedback.sns-app.example fitapp.example follow.app.example follow.example
follow.service.example follow.tasks.example friend.app.example friend.chatapp.example friend.fitness.example
friend.sns-host.example friend.social.example games.example items.example items.service.example medal.service.example
photo.app.example photo.host.example photo.sample.example photo.service.example portal.example push.app.example
push.columns.example push.service.example q.app.example q.appserver.example q.noza.cn q.qa-app.example q.qa-host.example
q.qa-service.example q.qa-site.example q.qsite.example q.questions.example q.service.example questions.example
service.example site.example thumbs.example user.app-host.example user.app.example user.chatapp.example
user.ebookhost.example user.example user.fitapp.example user.fitness.example user.gallery.example user.gymapp.example
user.money.example user.portal.example user.qa-host.example user.sample.example user.service.example user.shop.example
user.site.example user.sns-app.example user.sns.example user.social.example www.app.example www.service.example
api.map.baidu.com api.mch.weixin.qq.com'''.split()
DOMAIN_SUFFIXES = '''app.example apphost.example appserver.example chatapp.example chathost.example columns.example
fitapp.example noza.cn questions.example sample.example service.example sharehost.example site.example sns.example
tasks.example upapp.example'''.split()


def domains():
	return ['u%d' % i for i in range(1, core.NUSERS + 1)] + ['c%d' % i for i in range(1, core.NCOLUMNS + 1)]


def all_hosts():
	return HOSTS + ['%s.%s' % (d, s) for d in domains() for s in DOMAIN_SUFFIXES]


def write_hosts(path):
	with open(path, 'w') as fp:
		fp.write('# hosts file for -Djdk.net.hosts.file: every backend host the code uses, and the domains the\n'
			'# stand-in server hands out (u1..u%d users, c1..c%d columns), at this machine. Made by server.py --write-hosts.\n'
			% (core.NUSERS, core.NCOLUMNS))
		fp.write(''.join('127.0.0.1 %s\n' % h for h in all_hosts()))


def tls_context(data):
	"""Self-signed certificate for every host name (made once per data dir), plus a trust store for the JVM."""
	cert, key = os.path.join(data, 'cert.pem'), os.path.join(data, 'key.pem')
	if not os.path.exists(cert):
		if not shutil.which('openssl'): return None
		names = sorted(set(all_hosts()) | {'*.' + h.split('.', 1)[1] for h in all_hosts() if h.count('.') >= 2} | {'localhost'})
		cfg = os.path.join(data, 'openssl.cnf')
		with open(cfg, 'w') as fp:
			fp.write('[req]\ndistinguished_name=dn\nx509_extensions=ext\nprompt=no\n[dn]\nCN=stand-in\n[ext]\n'
				'basicConstraints=CA:TRUE\nsubjectAltName=' + ','.join('DNS:' + n for n in names) + ',IP:127.0.0.1\n')
		subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-keyout', key,
			'-out', cert, '-config', cfg], check=True, capture_output=True)
		store = os.path.join(data, 'truststore.p12')
		if shutil.which('keytool') and not os.path.exists(store):
			subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stand-in', '-file', cert, '-keystore', store,
				'-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)
	ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	ctx.load_cert_chain(cert, key)
	return ctx


def main():
	ap = argparse.ArgumentParser(description='Stand-in for the app backend.')
	ap.add_argument('--port', type=int, default=int(os.environ.get('STANDIN_PORT', 80)))
	ap.add_argument('--https-port', type=int, default=int(os.environ.get('STANDIN_HTTPS_PORT', 443)), help='0: no https')
	ap.add_argument('--data', default=os.environ.get('STANDIN_DATA'), help='store directory (default: a new temp dir)')
	ap.add_argument('--write-hosts', metavar='FILE', help='write the hosts file and exit')
	ap.add_argument('--verbose', action='store_true')
	a = ap.parse_args()
	if a.write_hosts:
		write_hosts(a.write_hosts)
		return
	data = a.data or tempfile.mkdtemp(prefix='standin-')
	os.makedirs(data, exist_ok=True)
	store = core.Store(data)
	core.serve(a.port, store, data, a.verbose)
	msg = 'stand-in server: http://127.0.0.1:%d' % a.port
	if a.https_port:
		ctx = tls_context(data)
		if ctx:
			core.serve(a.https_port, store, data, a.verbose, ctx)
			msg += ', https://127.0.0.1:%d (trust store %s)' % (a.https_port, os.path.join(data, 'truststore.p12'))
	print(msg + ', data ' + data, flush=True)
	try:
		while True: time.sleep(3600)
	except KeyboardInterrupt:
		pass


if __name__ == '__main__':
	main()
