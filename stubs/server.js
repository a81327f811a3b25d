// Stand-in for the app's backend, which can't be had. One process serves the REST API under
// /api/player, HLS playlists and segments, images and socket.io on :443 (TLS) and :80, from
// data.json. Endpoints under /operator let tests drive it. Started by start.sh.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const RUN = path.join(__dirname, 'run');
const OUTBOX = path.join(RUN, 'outbox.log');
const RECORDS = path.join(RUN, 'records.log');
const EMM_STATUS = path.join(RUN, 'emm_status.log');
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const SEGMENT = fs.readFileSync(path.join(__dirname, 'segment.ts'));
const PNG = fs.readFileSync(path.join(__dirname, 'placeholder.png'));
const EVENTS = ['noc', 'advertisement', 'feed_failure_intimation', 'emm', 'create_emm'];
const PAST = '2024-01-01T00:00:00.000Z';

fs.mkdirSync(RUN, { recursive: true });
for (const f of [OUTBOX, RECORDS, EMM_STATUS]) fs.writeFileSync(f, '');

const tokens = new Map();  // token -> {phone, unique_id, active}
const otps = new Map();    // phone -> last OTP sent
const pending = new Map(); // phone -> token that its OTP will activate

const byPhone = p => data.subscribers.find(s => s.phone_number === String(p));
const byCode = c => data.subscribers.find(s => s.activation_code === String(c));
const session = req => {
  const t = tokens.get(req.headers['x-access-token'] || '');
  return t && t.active ? t : null;
};
const appendJson = (file, obj) => fs.appendFileSync(file, JSON.stringify(obj) + '\n');
const readJsonLines = file => fs.readFileSync(file, 'utf8').split('\n').filter(Boolean).map(l => JSON.parse(l));
const record = (kind, body) => appendJson(RECORDS, { kind, body });
// Billing is a stand-in: a package never looks unexpired.
const expired = t => (Date.parse(t) < Date.now() ? t : PAST);

function issueToken(sub, uniqueId, active) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, { phone: sub.phone_number, unique_id: uniqueId, active });
  return token;
}

function sendOtp(sub) {
  const otp = String(crypto.randomInt(1000000)).padStart(6, '0');
  otps.set(sub.phone_number, otp);
  fs.appendFileSync(OUTBOX, `${sub.phone_number} ${otp}\n`);
}

function older(a, b) {
  const x = String(a).split('.').map(n => parseInt(n, 10) || 0);
  const y = String(b).split('.').map(n => parseInt(n, 10) || 0);
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    if ((x[i] || 0) !== (y[i] || 0)) return (x[i] || 0) < (y[i] || 0);
  }
  return false;
}

// Endpoints under /api/player. Each returns [status, body]; a string body goes out as plain text.
const TOKEN_NEEDED = new Set(['GET /category', 'GET /content', 'GET /stbmodel', 'GET /auth/token',
  'POST /channel_access_log', 'POST /customer/recent_channel']);
const api = {
  'GET /': () => [200, { status: 'up' }],
  'POST /app_update': b => {
    const app = data.apps[b.app_id];
    if (!app || !app.latest_version) return [404, 'Unknown app'];
    if (b.version == null) return [400, 'version is required'];
    return [200, { update_status: older(b.version, app.latest_version), latest_version: app.latest_version }];
  },
  'POST /authentication_method': b => {
    const app = data.apps[b.package_name];
    return app ? [200, { method: app.login_method }] : [404, 'Unknown app'];
  },
  'GET /category': () => [200, data.categories],
  'GET /stbmodel': () => [200, data.stb_models],
  'GET /content': (b, s) => {
    const sub = byPhone(s.phone);
    return [200, {
      channels_payload: data.channels,
      more_contents: { ...data.operator, subscriber_username: sub.name, subscriber_location: sub.location },
      package_expiretime: expired(sub.package_expiretime),
    }];
  },
  'POST /auth/mobile_number': b => {
    const sub = byPhone(b.phone_number);
    if (!sub) return [404, 'User details not available'];
    sendOtp(sub);
    tokens.delete(pending.get(sub.phone_number));
    const token = issueToken(sub, b.unique_id, false);
    pending.set(sub.phone_number, token);
    return [200, { language: sub.languages, token, message: 'OTP sent' }];
  },
  'POST /resend_otp': b => {
    const sub = byPhone(b.phone_number);
    if (!sub) return [404, 'User details not available'];
    sendOtp(sub);
    return [200, { message: 'OTP sent' }];
  },
  'POST /verify_otp': b => {
    const sub = byPhone(b.phone_number);
    if (!sub || !otps.has(sub.phone_number) || otps.get(sub.phone_number) !== String(b.otp)) {
      return [400, 'Invalid OTP. Please try again'];
    }
    otps.delete(sub.phone_number);
    const t = tokens.get(pending.get(sub.phone_number));
    if (t) t.active = true;
    pending.delete(sub.phone_number);
    return [200, { message: 'OTP verified' }];
  },
  'POST /auth/code': b => {
    const sub = byCode(b.activation_code);
    if (!sub) return [404, 'Invalid activation code'];
    return [200, { language: sub.languages, token: issueToken(sub, b.unique_id, true), phone_number: sub.phone_number }];
  },
  'GET /auth/token': (b, s) => (record('auth/token', { unique_id: s.unique_id }),
    [200, { token: issueToken(byPhone(s.phone), s.unique_id, true) }]),
  // Called after the app has already cleared its token (and on its own 401s), so it needs none.
  'POST /auth/logout': (b, s, req) => {
    tokens.delete(req.headers['x-access-token'] || '');
    for (const [k, t] of tokens) if (b.unique_id && t.unique_id === b.unique_id) tokens.delete(k);
    record('auth/logout', b);
    return [200, { message: 'Logged out' }];
  },
};
for (const ep of ['emm', 'channel_access_log', 'customer/recent_channel', 'crash/report']) {
  api[`POST /${ep}`] = b => (record(ep, b), [200, { message: 'Recorded' }]);
}

const io = new Server();
io.on('connection', socket => {
  const uid = socket.handshake.query.unique_id;
  if (!uid) return socket.disconnect(true);
  socket.data.unique_id = uid;
  socket.join(uid);
  console.log(`socket connected: ${uid}`);
  socket.on('emm_status', d => appendJson(EMM_STATUS, { unique_id: uid, status: d }));
  socket.on('disconnect', () => console.log(`socket disconnected: ${uid}`));
});

const operator = {
  'POST /login_method': b => {
    if (!b.app_id || typeof b.method !== 'string' || !b.method) return [400, 'app_id and method are required'];
    data.apps[b.app_id] = { ...data.apps[b.app_id], login_method: b.method };
    return [200, { app_id: b.app_id, method: b.method }];
  },
  'POST /send': async b => {
    if (!EVENTS.includes(b.event)) return [400, `event must be one of ${EVENTS.join(', ')}`];
    const n = (await io.in(String(b.unique_id)).fetchSockets()).length;
    if (!n) return [404, 'Device not connected'];
    io.to(String(b.unique_id)).emit(b.event, b.data);
    return [200, { delivered: n }];
  },
  'GET /devices': () => [200, [...new Set([...io.of('/').sockets.values()].map(s => s.data.unique_id))]],
  'GET /records': (b, url) => {
    const kind = url.searchParams.get('kind');
    return [200, readJsonLines(RECORDS).filter(r => !kind || r.kind === kind)];
  },
  'GET /emm_status': () => [200, readJsonLines(EMM_STATUS)],
};

function hls(req, p) {
  const m = p.match(/^\/hls\/(\d+)\/(master\.m3u8|seg\d+\.ts)$/);
  if (!m || !data.channels.some(c => String(c.channel_id) === m[1])) return [404, 'Not found'];
  if (!session(req)) return [401, 'Unauthorized'];
  if (m[2].endsWith('.ts')) return [200, SEGMENT, 'video/mp2t'];
  const segs = [0, 1, 2, 3].map(i => `#EXTINF:2.0,\nseg${i}.ts`).join('\n');
  const list = `#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n${segs}\n`;
  return [200, list, 'application/vnd.apple.mpegurl'];
}

async function route(req, url, body) {
  const p = url.pathname.replace(/(.)\/+$/, '$1');
  if (p === '/api/player' || p.startsWith('/api/player/')) {
    const key = `${req.method} ${p.slice('/api/player'.length) || '/'}`;
    if (!api[key]) return [404, 'Not found'];
    const s = session(req);
    if (TOKEN_NEEDED.has(key) && !s) return [401, 'Unauthorized'];
    return api[key](body, s, req);
  }
  if (p.startsWith('/operator/')) {
    const fn = operator[`${req.method} ${p.slice('/operator'.length)}`];
    return fn ? fn(body, url) : [404, 'Not found'];
  }
  if (p.startsWith('/hls/')) return hls(req, p);
  if (req.method === 'GET' && p === '/img/placeholder.png') return [200, PNG, 'image/png'];
  return [404, 'Not found'];
}

// Segments go out at about 0.5 Mbit/s, as over a real link, not at loopback speed.
function pace(res, segment, from) {
  if (from >= segment.length) return res.end();
  res.write(segment.subarray(from, from + 1600));
  setTimeout(() => pace(res, segment, from + 1600), 25);
}

function handle(req, res) {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', async () => {
    const url = new URL(req.url, 'http://stand-in');
    let result;
    try {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      let body = {};
      try { body = text ? JSON.parse(text) : {}; } catch { result = [400, 'Invalid JSON']; }
      if (!body || typeof body !== 'object') body = {};
      result = result || await route(req, url, body);
    } catch (e) {
      console.error(e);
      result = [500, 'Internal error'];
    }
    const [status, payload, type] = result;
    const isText = typeof payload === 'string' && !type;
    res.writeHead(status, { 'Content-Type': type || (isText ? 'text/plain; charset=utf-8' : 'application/json') });
    if (type === 'video/mp2t') return pace(res, payload, 0);
    res.end(Buffer.isBuffer(payload) || typeof payload === 'string' ? payload : JSON.stringify(payload));
    console.log(`${new Date().toISOString()} ${req.method} ${url.pathname} ${status}`);
  });
}

const tls = { key: fs.readFileSync(path.join(RUN, 'key.pem')), cert: fs.readFileSync(path.join(RUN, 'cert.pem')) };
const ports = [[http.createServer(handle), +(process.env.HTTP_PORT || 80)],
  [https.createServer(tls, handle), +(process.env.HTTPS_PORT || 443)]];
for (const [server, port] of ports) {
  io.attach(server);
  server.on('error', e => { console.error(`port ${port}: ${e.message}`); process.exit(1); });
  server.listen(port, () => console.log(`listening on ${port}`));
}
