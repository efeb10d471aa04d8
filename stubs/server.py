#!/usr/bin/env python3
"""Stand-ins for the servers the app calls, which can't be had here. One process serves HTTPS on
443 and HTTP on 80 of 127.0.0.1 and tells the servers apart by the Host header:

  api.eventapp.example   event data: builds the show database from show.sql; currentVersion,
                         db.sqlite3.gz and the newest Android alert sent (current_alert.android.json)
  m.eventapp.example     show site: the settings file (settings.json); android/update keeps each
                         device's statistics, ratings and profile (in devices/) and answers the linked
                         registration's schedule, the beta flag and the kept profile
  m.vendor.example       account link: a plain sign-in stand-in over accounts.json (form POST)
  api.vendor.example     ads: a plain ad stand-in over ads.json
  m.app-server.example   unlock: a licence-type check that always refuses
  m.eventhost.example    pictures: stores the image part of an upload in uploads/
  static.cdn.example     images: files from data/

Usage: server.py STATE_DIR (where the built database and uploads go)."""
import gzip, json, os, re, sqlite3, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STATE = sys.argv[1]
DB = os.path.join(STATE, 'show.sqlite3')
devices = {}   # device_id -> {'statistics': [], 'ratings': [], 'profile': {...}, 'account': name}
lock = threading.Lock()


def load(name):
    with open(os.path.join(HERE, name)) as f:
        return json.load(f)


def build_database():
    if os.path.exists(DB):
        os.remove(DB)
    db = sqlite3.connect(DB)
    with open(os.path.join(HERE, 'show.sql')) as f:
        db.executescript(f.read())
    db.commit()
    db.close()


def query(sql, *args):
    db = sqlite3.connect(DB)
    try:
        return db.execute(sql, args).fetchall()
    finally:
        db.close()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind='application/json'):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def route(self, method):
        host = (self.headers.get('Host') or '').split(':')[0]
        path, _, qs = self.path.partition('?')
        params = dict(p.split('=', 1) for p in qs.split('&') if '=' in p)
        for (h, m, pattern), handler in ROUTES.items():
            match = re.fullmatch(pattern, path)
            if h == host and m == method and match:
                return handler(self, params, *match.groups())
        self.send(404, {'error': 'not found'})

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def log_message(self, *args):
        pass


def current_version(h, params, show):
    h.send(200, str(query('SELECT currentRevision FROM shows LIMIT 1')[0][0]), 'text/plain')


def database(h, params, show):
    with open(DB, 'rb') as f:
        h.send(200, gzip.compress(f.read()), 'application/x-gzip')


def current_alert(h, params, show):
    rows = query('SELECT serverId, status, description FROM conferenceAlerts '
                 "WHERE date < strftime('%s','now') AND android <> 0 ORDER BY date DESC LIMIT 1")
    if not rows:
        return h.send(404, {'error': 'no alert'})
    h.send(200, {'_id': rows[0][0], 'title': rows[0][1], 'description': rows[0][2]})


def settings(h, params, show):
    h.send(200, load('settings.json'))


def update(h, params, show):
    try:
        data = json.loads(h.body())
        stats, ratings, names, ids, profile = data['s'], data['r'], data['sn'], data['i'], data['p']
    except (ValueError, KeyError, TypeError):
        return h.send(400, {'error': 'bad update'})
    with lock:
        device = devices.setdefault(data.get('device_id', ''), {'statistics': [], 'ratings': [], 'profile': {'v': 0}})
        action = {v: k for k, v in names.items()}
        server_id = {v: k for k, v in ids.items()}
        device['statistics'] += [dict(s, n=action[s['n']], o=server_id.get(s.get('o'))) for s in stats]
        device['ratings'] += [dict(r, s=server_id[r['s']]) for r in ratings]
        if profile.get('v', 0) > device['profile'].get('v', 0):
            device['profile'] = profile
        kept = device['profile']
        os.makedirs(os.path.join(STATE, 'devices'), exist_ok=True)
        with open(os.path.join(STATE, 'devices', '%s.json' % re.sub(r'\W', '_', data.get('device_id', ''))), 'w') as f:
            json.dump(device, f)
        account = next((a for a in load('accounts.json') if a['username'] == device.get('account')), None)
    h.send(200, {
        'schedule': [{'schedule_id': s} for s in (account['schedule'] if account else [])],
        'beta': bool(account and account.get('beta')),
        'profile': {'version': kept.get('v', 0), 'first_name': kept.get('fn') or '', 'last_name': kept.get('ln') or '',
                    'email': kept.get('e') or '', 'title': kept.get('t') or '', 'company': kept.get('c') or '',
                    'phone': kept.get('p') or '', 'twitter_profile': kept.get('tp') or ''}})


def link_account(h, params, show):
    from urllib.parse import parse_qs
    params = {k: v[0] for k, v in parse_qs(h.body().decode('utf-8')).items()}
    user, password = params.get('username', ''), params.get('password', '')
    if not any(a['username'] == user and a['password'] == password for a in load('accounts.json')):
        return h.send(200, {'error': True})
    with lock:
        devices.setdefault(params.get('device_id', ''), {'statistics': [], 'ratings': [], 'profile': {'v': 0}})['account'] = user
    h.send(200, {'error': False})


def ads(h, params, show):
    h.send(200, load('ads.json'))


def unlock(h, params, show, code):
    h.send(200, {'result': 'REFUSED'})


def upload_picture(h, params, show):
    kind = h.headers.get('Content-Type', '')
    boundary = kind.partition('boundary=')[2].encode()
    # A delimiter is CRLF, "--" and the boundary (the first one may open the body); the closing
    # delimiter ends with "--". A body without it is malformed.
    parts = (b'\r\n' + h.body()).split(b'\r\n--' + boundary) if boundary else []
    for part in parts[1:-1] if len(parts) > 2 and parts[-1].startswith(b'--') else []:
        head, _, content = part.partition(b'\r\n\r\n')
        if b'name="image"' in head and content:
            folder = os.path.join(STATE, 'uploads')
            try:
                os.makedirs(folder, exist_ok=True)
                with open(os.path.join(folder, '%d.jpg' % len(os.listdir(folder))), 'wb') as f:
                    f.write(content)
            except OSError:
                return h.send(500, {'error': 'cannot store the picture'})
            return h.send(200, {'result': 'OK'})
    h.send(400, {'error': 'no image'})


def image(h, params, path):
    file = os.path.normpath(os.path.join(HERE, 'data', path))
    if not file.startswith(os.path.join(HERE, 'data')) or not os.path.isfile(file):
        return h.send(404, {'error': 'not found'})
    with open(file, 'rb') as f:
        h.send(200, f.read(), 'image/png')


ROUTES = {
    ('api.eventapp.example', 'GET', r'/(\w+)/data/currentVersion'): current_version,
    ('api.eventapp.example', 'GET', r'/(\w+)/data/db\.sqlite3\.gz'): database,
    ('api.eventapp.example', 'GET', r'/(\w+)/data/current_alert\.android\.json'): current_alert,
    ('m.eventapp.example', 'GET', r'/(\w+)/settings/json'): settings,
    ('m.eventapp.example', 'POST', r'/(\w+)/android/update'): update,
    ('m.vendor.example', 'POST', r'/(\w+)/android/linkAccount'): link_account,
    ('api.vendor.example', 'GET', r'/(\w+)/ads/android\.json'): ads,
    ('m.app-server.example', 'GET', r'/(\w+)/unlock/(.*)'): unlock,
    ('m.eventhost.example', 'POST', r'/(\w+)/pictures/upload'): upload_picture,
    ('static.cdn.example', 'GET', r'/(.+)'): image,
}

if __name__ == '__main__':
    build_database()
    secure = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(STATE, 'cert.pem'), os.path.join(STATE, 'key.pem'))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    ThreadingHTTPServer(('127.0.0.1', 80), Handler).serve_forever()
