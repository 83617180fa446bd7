#!/usr/bin/env python3
# Stand-in for the app's backend server: serves config files (stubs/files/),
# trivia scores and leaderboard, user details, selfie names and uploads, and a
# tone stream. All state is in memory and lost on exit.
# Run: python3 stubs/cue_server.py [--tone HZ]   (listens on 127.0.0.1:18080)
import json, math, os, struct, sys, tempfile
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')
UPLOADS = tempfile.mkdtemp(prefix='cue_uploads_')
scores, lock, count = {}, Lock(), [0]


def tone(hz):
    return struct.pack('<4410h', *(int(16384 * math.sin(2 * math.pi * hz * i / 44100)) for i in range(4410)))


class H(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, code, body=b'', ctype='application/json'):
        if isinstance(body, str):
            body = body.encode()
        elif not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        p = self.path.split('?')[0]
        if p == '/tone':
            return self.reply(200, TONE, 'application/octet-stream')
        n = p[7:] if p.startswith('/files/') else ''
        f = os.path.join(FILES, n)
        if n in ('', '.', '..') or '/' in n or '\\' in n or not os.path.isfile(f):
            return self.reply(404)
        with open(f, 'rb') as fh:
            self.reply(200, fh.read(), 'application/json' if n.endswith('.json') else 'audio/wav')

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        p = self.path.split('?')[0]
        if p == '/selfie/upload':
            ct = self.headers.get('Content-Type', '')
            msg = BytesParser(policy=policy.default).parsebytes(b'Content-Type: ' + ct.encode() + b'\r\n\r\n' + raw)
            parts = [x for x in msg.iter_parts() if x.get_filename()] if msg.is_multipart() else []
            if not parts:
                return self.reply(400)
            fd, _ = tempfile.mkstemp('.jpg', dir=UPLOADS)
            with os.fdopen(fd, 'wb') as fh:
                fh.write(parts[0].get_payload(decode=True) or b'')
            return self.reply(200)
        try:
            d = json.loads(raw or b'{}')
        except ValueError:
            return self.reply(400)
        with lock:
            if p == '/trivia/score':
                s = scores.setdefault(d.get('serviceId'), {})
                if d.get('deviceId') in s:
                    return self.reply(417)
                s[d.get('deviceId')] = d.get('score', 0)
                return self.reply(200)
            if p == '/trivia/leaderboard':
                s = scores.get(d.get('serviceId'), {})
                if d.get('deviceId') not in s:
                    return self.reply(404)
                me = s[d.get('deviceId')]
                return self.reply(200, {'rank': 1 + sum(v > me for v in s.values()), 'of': len(s)})
            if p == '/trivia/user':
                return self.reply(200 if d.get('fullname') and d.get('email') else 400)
            if p == '/selfie/name':
                count[0] += 1
                return self.reply(200, 'CUE-%d' % count[0], 'text/plain')
        self.reply(404)


if __name__ == '__main__':
    a = sys.argv
    if '--tone' in a:
        hz = float(a[a.index('--tone') + 1])
    else:
        with open(os.path.join(FILES, 'cue_data.json')) as fh:
            hz = next(s['frequency'] for s in json.load(fh)['services'] if s['type'] == 'lightshow')
    TONE = tone(hz)
    print('cue_server on 127.0.0.1:18080, tone %g Hz, uploads in %s' % (hz, UPLOADS))
    ThreadingHTTPServer(('127.0.0.1', 18080), H).serve_forever()
