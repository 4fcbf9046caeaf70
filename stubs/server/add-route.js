#!/usr/bin/env node
// Puts one running route on the local Parse server (start.sh must run), stored the way the app's
// create/SaveRouteToParse stores a route a user saves: its JSON file (track, waypoints, poi, meta) as
// a Parse file, and a Route row with that file in jsonFile and the fields that type/Route reads. Not
// a stand-in: a fresh database holds no routes, and this gives the README's start one to show.
//   node stubs/server/add-route.js [lat,lng] [name]
// The route is a square loop of about 2.4 km starting at lat,lng (default: Start.AT, where the start's
// device is). A route of that name already starting there is left as it is.
'use strict';
const cfg = require('./parse-server.config.js');

const [lat, lng] = (process.argv[2] || '47.3769,8.5417').split(',').map(Number);
const name = process.argv[3] || 'Riverside loop';
const headers = { 'X-Parse-Application-Id': cfg.appId, 'X-Parse-Client-Key': cfg.clientKey };

async function call(method, path, body, type = 'application/json') {
  const res = await fetch(cfg.serverURL + path, { method, headers: { ...headers, 'Content-Type': type }, body });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${json.error || res.status}`);
  return json;
}

// metres along the ground between two points (haversine)
function metres(a, b) {
  const r = Math.PI / 180, dLat = (b.Lat - a.Lat) * r, dLon = (b.Lon - a.Lon) * r;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a.Lat * r) * Math.cos(b.Lat * r) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371009 * Math.asin(Math.sqrt(h));
}

async function main() {
  const start = { __type: 'GeoPoint', latitude: lat, longitude: lng };
  const where = { name, start: { $nearSphere: start, $maxDistanceInKilometers: 0.01 } };
  const found = await call('GET', `/classes/Route?${new URLSearchParams({ where: JSON.stringify(where) })}`);
  if (found.results.length) return console.log(`route "${name}" is already there: ${found.results[0].objectId}`);

  const side = 0.0054, dLng = side / Math.cos(lat * Math.PI / 180);
  const track = [[0, 0], [side, 0], [side, dLng], [0, dLng], [0, 0]].map(([n, e]) => ({ Lon: lng + e, Lat: lat + n }));
  let distance = 0;
  for (let i = 1; i < track.length; i++) distance += metres(track[i - 1], track[i]);
  const meta = { name, description: 'A loop near the start', runtype: 'user', active: true, cost: 'free',
    tags: '{}', routeAltered: true, distance, elevation: 0 };
  const file = await call('POST', `/files/${name.replace(/[^a-zA-Z0-9._]+/g, '')}.json`,
    JSON.stringify({ poi: [], track, waypoints: [], meta }));
  const route = await call('POST', '/classes/Route', JSON.stringify({
    name, description: meta.description, runtype: 'user', active: true, distance, cost: 'free', icons: ['ea'],
    location: '', start, jsonFile: { __type: 'File', name: file.name, url: file.url },
    ACL: { '*': { read: true }, 'role:Admin': { write: true } },
  }));
  console.log(`route "${name}" (${Math.round(distance)} m) saved at ${lat},${lng}: ${route.objectId}`);
}

main().catch((e) => { console.error(e.message); process.exit(1); });
