#!/usr/bin/env node
// Stands in for the app's three HTTPS back ends, on 127.0.0.1:443 (one server, routed by the Host header):
//   https://api.tracker.example/api/...        the tracker API (callers: logbook/LogbookManager.java)
//   https://live-api.trackrun.example/api/...  the live-tracking API (caller: other/LiveManager.java)
//   https://maps.googleapis.com/maps/api/directions/xml  the directions service (caller: create/GMapV2Direction)
// Node 20, built-in modules only. Logbook runs, virtual races, race entries and Strava links live in the
// Parse database, reached through parse-server's REST API with the master key (parse-server.config.js).
// Live runs are kept in memory. Every request is appended as one JSON line to run/requests.jsonl.
// start.sh runs it as: node server.js <dir with key.pem + cert.pem>; it prints "READY" once listening.
'use strict';
const crypto = require('node:crypto');
const fs = require('node:fs');
const https = require('node:https');
const path = require('node:path');
const parseCfg = require('./parse-server.config.js');

const LOG = path.join(__dirname, 'run', 'requests.jsonl');
const TLS_DIR = process.argv[2] || path.join(__dirname, 'run', 'tls');

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

// ---- Parse REST: the master key, or a user's session token (with the client key) ----
async function parse(method, p, body, sessionToken) {
  const headers = { 'X-Parse-Application-Id': parseCfg.appId, 'Content-Type': 'application/json' };
  if (sessionToken) Object.assign(headers, { 'X-Parse-Client-Key': parseCfg.clientKey, 'X-Parse-Session-Token': sessionToken });
  else headers['X-Parse-Master-Key'] = parseCfg.masterKey;
  const res = await fetch(parseCfg.serverURL + p, { method, headers, body: body === undefined ? undefined : JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new HttpError(res.status === 404 ? 404 : 502, `parse: ${json.error || res.status}`);
  return json;
}
const find = async (cls, where, extra = {}) =>
  (await parse('GET', `/classes/${cls}?${new URLSearchParams({ where: JSON.stringify(where), ...extra })}`)).results;

// one object by id (prefix "/classes/<Class>" or "/users"); 404 names what is missing
async function getObj(prefix, id, what, method = 'GET') {
  try { return await parse(method, `${prefix}/${encodeURIComponent(id)}`); }
  catch (e) { throw e.status === 404 ? new HttpError(404, `no ${what} ${id}`) : e; }
}

// the user a session token belongs to (the app puts the Parse SDK's token in its JSON bodies)
async function userOfToken(token) {
  try { return (await parse('GET', '/users/me', undefined, String(token))).objectId; }
  catch (e) { throw new HttpError(401, `invalid userSessionToken (${e.message})`); }
}

// ---- Google's encoded-polyline format, as LogbookManager decodes it ----
function encodeSigned(n) {
  let v = n < 0 ? ~(n << 1) : n << 1, out = '';
  while (v >= 0x20) { out += String.fromCharCode((0x20 | (v & 0x1f)) + 63); v >>>= 5; }
  return out + String.fromCharCode(v + 63);
}
// a list of numbers, each a delta to the one before (decodedNumbersWithPrecision)
function encodeNumbers(values, precision) {
  let prev = 0, out = '';
  for (const x of values) { const n = Math.round(x * 10 ** precision); out += encodeSigned(n - prev); prev = n; }
  return out;
}
// a path of [lat, lng] (PolyUtil.decode: precision 5)
function encodePath(points) {
  let pLat = 0, pLng = 0, out = '';
  for (const [lat, lng] of points) {
    const a = Math.round(lat * 1e5), b = Math.round(lng * 1e5);
    out += encodeSigned(a - pLat) + encodeSigned(b - pLng); pLat = a; pLng = b;
  }
  return out;
}
function decodePath(s) {
  const pts = []; let i = 0, lat = 0, lng = 0;
  const next = () => {
    let v = 0, shift = 0, b;
    do { if (i >= s.length) throw new HttpError(400, 'bad encoded path'); b = s.charCodeAt(i++) - 63; v |= (b & 0x1f) << shift; shift += 5; } while (b >= 0x20);
    return v & 1 ? ~(v >> 1) : v >> 1;
  };
  while (i < s.length) { lat += next(); lng += next(); pts.push([lat / 1e5, lng / 1e5]); }
  return pts;
}

// ---- tracker API: logbook runs (Parse class "Run") ----
const isNum = (x) => typeof x === 'number' && Number.isFinite(x);
async function saveRun(r, userId, virtual) {
  if (!r || typeof r !== 'object') throw new HttpError(400, 'run must be a JSON object');
  for (const k of ['totalDistance', 'startTime', 'runTime']) if (!isNum(r[k])) throw new HttpError(400, `${k} must be a number`);
  const data = Array.isArray(r.data) ? r.data : [];
  if (data.some((p) => !p || !isNum(p.lat) || !isNum(p.lon))) throw new HttpError(400, 'data points need lat and lon');
  if (userId) {   // the same run sent again (batch uploads resend every local run) keeps its object
    const same = await find('Run', { userId, startTime: r.startTime }, { limit: '1' });
    if (same.length) return same[0].objectId;
  }
  const ACL = {};
  if (userId) ACL[userId] = { read: true, write: true };
  if (!r.isPrivate) ACL['*'] = { read: true };
  const row = {
    runName: typeof r.runName === 'string' ? r.runName : '',
    totalDistance: r.totalDistance, startTime: r.startTime, runTime: r.runTime,
    endTime: isNum(r.endTime) ? r.endTime : r.startTime + r.runTime,
    elevationGained: isNum(r.elevationGained) ? r.elevationGained : 0,
    calories: isNum(r.calories) ? Math.round(r.calories) : 0,
    isCompleted: r.isCompleted === true, isPrivate: r.isPrivate === true, virtual,
    track: encodePath(data.map((p) => [p.lat, p.lon])),
    times: encodeNumbers(data.map((p) => (isNum(p.time) ? p.time : 0)), 0),        // s since the first point
    elevations: encodeNumbers(data.map((p) => (isNum(p.ele) ? p.ele : 0)), 1),     // m, tenths
    ACL,
  };
  for (const k of ['routeId', 'routeName', 'note', 'device']) if (typeof r[k] === 'string') row[k] = r[k];
  if (isNum(r.version)) row.version = r.version;
  if (userId) row.userId = userId;
  return (await parse('POST', '/classes/Run', row)).objectId;
}
async function uploadOne(body, virtual) {
  const userId = body && body.userSessionToken ? await userOfToken(body.userSessionToken) : null;
  return [201, { parseId: await saveRun(body, userId, virtual), startTime: body.startTime }];
}

// ---- tracker API: virtual races (Parse class "VirtualRace") and entries ("VirtualRaceEntry") ----
async function races(where) {
  const rows = await find('VirtualRace', where, { order: 'name', limit: '1000' });
  const s = (x) => (typeof x === 'string' ? x : '');
  const n = (x) => (typeof x === 'string' && x.length ? x : null);
  return [200, rows.map((r) => ({ id: r.objectId, name: s(r.name), city: s(r.city), country: s(r.country),
                                  customTitle: n(r.customTitle), customText: n(r.customText) }))];
}
async function enterRace(b) {
  for (const k of ['firstName', 'lastName', 'raceID', 'runID']) {
    if (typeof b[k] !== 'string' || !b[k]) throw new HttpError(400, `${k} is required`);
  }
  const race = await getObj('/classes/VirtualRace', b.raceID, 'race');
  const run = await getObj('/classes/Run', b.runID, 'run');
  if ((await find('VirtualRaceEntry', { raceId: race.objectId, runId: run.objectId }, { limit: '1' })).length) {
    throw new HttpError(409, 'this run is already entered in this race');
  }
  const entry = { raceId: race.objectId, runId: run.objectId, firstName: b.firstName, lastName: b.lastName,
                  gender: typeof b.gender === 'string' ? b.gender : '', runTime: run.runTime, totalDistance: run.totalDistance };
  for (const k of ['email', 'custom', 'bibNumber']) if (typeof b[k] === 'string') entry[k] = b[k];
  if (isNum(b.unixBirthdate)) entry.unixBirthdate = b.unixBirthdate;
  if (run.userId) entry.userId = run.userId;
  const saved = await parse('POST', '/classes/VirtualRaceEntry', { ...entry, ACL: {} });
  return [201, { id: saved.objectId, ...entry }];
}

// ---- tracker API: Strava link (Parse class "StravaAuth": userId, code, scope) ----
const STRAVA_CALLBACK = 'https://api.tracker.example/api/strava/callback';
async function stravaAuthUrl(userId, url) {
  await getObj('/users', userId, 'user');
  const state = JSON.stringify({ userId, redirect: url.searchParams.get('redirect_uri') || '' });
  const q = new URLSearchParams({ client_id: 'elnorex-local', response_type: 'code', approval_prompt: 'auto',
                                  scope: 'activity:write', redirect_uri: STRAVA_CALLBACK, state });
  return [200, `https://www.strava.com/oauth/authorize?${q}`];
}
// where Strava sends the browser back after the user agreed: remember the link, hand over to the app
async function stravaCallback(url) {
  let st;
  try { st = JSON.parse(url.searchParams.get('state')); } catch { throw new HttpError(400, 'bad state'); }
  const code = url.searchParams.get('code');
  if (!st || !st.userId || !code) throw new HttpError(400, url.searchParams.get('error') || 'code and state are required');
  await getObj('/users', st.userId, 'user');
  const old = await find('StravaAuth', { userId: st.userId });
  for (const o of old) await parse('DELETE', `/classes/StravaAuth/${o.objectId}`);
  await parse('POST', '/classes/StravaAuth', { userId: st.userId, code, scope: url.searchParams.get('scope') || '', ACL: {} });
  return [302, { userId: st.userId, connected: true }, st.redirect ? { Location: st.redirect } : {}];
}
async function stravaIsAuth(userId) {
  const rows = await find('StravaAuth', { userId }, { limit: '1' });
  if (!rows.length) throw new HttpError(404, 'not connected to Strava');
  return [200, { userId, connected: true, since: rows[0].createdAt }];
}

// ---- live API: live runs in memory ----
const live = new Map();   // runId -> live run
function liveRun(id) {
  const r = live.get(id);
  if (!r) throw new HttpError(404, `no live run ${id}`);
  return r;
}
async function liveSetup(raw) {
  const p = Object.fromEntries(new URLSearchParams(raw));   // Volley form body (getParams)
  if (!p.userId || !p.userHandle) throw new HttpError(400, 'userId and userHandle are required');
  await getObj('/users', p.userId, 'user');
  const r = { runId: crypto.randomBytes(5).toString('hex'), userId: p.userId, userHandle: p.userHandle,
              privacyLevel: Number(p.privacyLevel || 0), routeId: p.routeId || null, state: 'ready',
              sessionId: null, updateInterval: null, location: null, points: [], path: [] };
  live.set(r.runId, r);
  return [200, r];
}
function liveStart(r, b) {
  const speed = Number(b.updateSpeed);
  if (!(speed >= 1 && speed <= 10)) throw new HttpError(400, 'updateSpeed must be 1..10');
  if (b.mapLocation !== undefined) {
    const loc = String(b.mapLocation).split(',').map(Number);
    if (loc.length !== 2 || !loc.every(Number.isFinite)) throw new HttpError(400, 'mapLocation must be "lat,lng"');
    r.location = { lat: loc[0], lng: loc[1] };
  }
  if (typeof b.routeId === 'string') r.routeId = b.routeId;
  Object.assign(r, { state: 'live', sessionId: crypto.randomBytes(8).toString('hex'), updateInterval: speed * 10000 });
  return [200, r];
}
function livePut(r, b) {
  if (b.sessionId !== undefined && b.sessionId !== r.sessionId) throw new HttpError(409, 'not the current session');
  if (b.lat === undefined && b.lng === undefined) {   // endLive: only the session id
    r.state = 'ended';
    return [200, r];
  }
  if (r.state !== 'live' || b.sessionId === undefined) throw new HttpError(409, 'no live session started');
  if (!isNum(b.lat) || !isNum(b.lng)) throw new HttpError(400, 'lat and lng must be numbers');
  r.location = { lat: b.lat, lng: b.lng };
  r.points.push({ lat: b.lat, lng: b.lng, time: isNum(b.time) ? b.time : null, distance: isNum(b.distance) ? b.distance : null });
  if (typeof b.path === 'string' && b.path) r.path.push(...decodePath(b.path));
  return [200, r];
}

// ---- directions: a walking path around one city block ----
function directions(url) {
  const point = (s) => {
    const v = String(s || '').split(',').map((x) => (x.trim() ? Number(x) : NaN));   // "52.5,13.4", "1.0E-5,-0.0"
    return v.length === 2 && Math.abs(v[0]) <= 90 && Math.abs(v[1]) <= 180 ? v : null;
  };
  const a = point(url.searchParams.get('origin')), b = point(url.searchParams.get('destination'));
  const mode = url.searchParams.get('mode') || 'driving';
  let status = 'OK', steps = [];
  if (!a || !b || !['walking', 'driving', 'bicycling'].includes(mode)) status = 'INVALID_REQUEST';
  else {
    const corner = [a[0], b[1]];
    steps = [[a, corner], [corner, b]].filter(([s, e]) => s[0] !== e[0] || s[1] !== e[1]);
    if (!steps.length) status = 'ZERO_RESULTS';
  }
  const loc = (tag, p) => `<${tag}><lat>${p[0]}</lat><lng>${p[1]}</lng></${tag}>`;
  const xml = '<?xml version="1.0" encoding="UTF-8"?>\n<DirectionsResponse>\n <status>' + status + '</status>\n' +
    (steps.length ? ' <route>\n  <leg>\n' + steps.map(([s, e]) => `   <step>${loc('start_location', s)}${loc('end_location', e)}</step>\n`).join('') +
                    '  </leg>\n </route>\n' : '') + '</DirectionsResponse>\n';
  return [200, xml, { 'Content-Type': 'application/xml; charset=UTF-8' }];
}

// ---- routing ----
function json(raw) {
  try { return JSON.parse(raw); } catch (e) { throw new HttpError(400, `bad JSON: ${e.message}`); }
}
async function route(host, method, p, url, raw) {
  let m;
  if (host === 'api.tracker.example') {
    if (method === 'POST' && p === '/api/logbook/run') return uploadOne(json(raw), false);
    if (method === 'POST' && p === '/api/run/run') return uploadOne(json(raw), true);
    if (method === 'POST' && p === '/api/logbook/runs') {
      const b = json(raw);
      if (!b || !b.userSessionToken) throw new HttpError(401, 'userSessionToken is required');
      const userId = await userOfToken(b.userSessionToken);
      const out = [];
      for (const r of Array.isArray(b.runsArray) ? b.runsArray : []) out.push({ parseId: await saveRun(r, userId, false), startTime: r.startTime });
      return [200, out];
    }
    if (method === 'DELETE' && (m = /^\/api\/logbook\/run\/([^/]+)$/.exec(p))) {
      await getObj('/classes/Run', decodeURIComponent(m[1]), 'run', 'DELETE');
      return [200, { parseId: m[1], deleted: true }];
    }
    if (method === 'GET' && p === '/api/virtual/race') return races({});
    if (method === 'GET' && (m = /^\/api\/virtual\/raceforroute\/([^/]+)$/.exec(p))) return races({ routeId: decodeURIComponent(m[1]) });
    if (method === 'POST' && p === '/api/virtual/run') return enterRace(json(raw) || {});
    if (method === 'GET' && (m = /^\/api\/strava\/get-auth-url\/([^/]+)$/.exec(p))) return stravaAuthUrl(decodeURIComponent(m[1]), url);
    if (method === 'GET' && (m = /^\/api\/strava\/is-auth\/([^/]+)$/.exec(p))) return stravaIsAuth(decodeURIComponent(m[1]));
    if (method === 'GET' && p === '/api/strava/callback') return stravaCallback(url);
  } else if (host === 'live-api.trackrun.example') {
    if (method === 'POST' && p === '/api/run/setup') return liveSetup(raw);
    if ((m = /^\/api\/run\/([^/]+)$/.exec(p))) {
      const r = liveRun(m[1]);
      if (method === 'GET') return [200, r];
      if (method === 'POST') return liveStart(r, json(raw) || {});
      if (method === 'PUT') return livePut(r, json(raw) || {});
    }
  } else if (host === 'maps.googleapis.com' && method === 'GET' && p === '/maps/api/directions/xml') {
    return directions(url);
  }
  throw new HttpError(404, `no such endpoint: ${method} https://${host}${p}`);
}

async function handle(req, res) {
  const chunks = [];
  for await (const c of req) chunks.push(c);
  const raw = Buffer.concat(chunks).toString('utf8');
  const host = String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
  const url = new URL(req.url, `https://${host || '127.0.0.1'}`);
  let status, body, headers = {};
  try {
    [status, body, headers = {}] = await route(host, req.method, url.pathname, url, raw);
  } catch (e) {
    status = e.status || 500;
    body = { error: e.message };
  }
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  const type = typeof body === 'string' ? 'text/plain; charset=utf-8' : 'application/json; charset=utf-8';
  fs.appendFileSync(LOG, JSON.stringify({ time: new Date().toISOString(), host, method: req.method, path: url.pathname,
    query: url.search, contentType: req.headers['content-type'] || null, body: raw, status, answer: text }) + '\n');
  res.writeHead(status, { 'Content-Type': type, ...headers, 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

const tls = { key: fs.readFileSync(path.join(TLS_DIR, 'key.pem')), cert: fs.readFileSync(path.join(TLS_DIR, 'cert.pem')) };
const server = https.createServer(tls, handle);
server.on('error', (e) => { console.error(`FAILED ${e.message}`); process.exit(1); });
server.listen(443, '127.0.0.1', () => {
  fs.writeFileSync(LOG, '');   // one log per server run
  console.log(`READY https://127.0.0.1:443 pid=${process.pid}`);
});
const stop = () => { server.close(); server.closeAllConnections(); process.exit(0); };
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
