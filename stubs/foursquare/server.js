// Stands in for the Foursquare API (https://api.foursquare.com), which can't be reached from here.
// Serves the two endpoints FoursquareData calls, /v2/venues/explore and /v2/venues/search, in the
// v2 response shape it parses, from the venues in venues.json, and the venue photos under /img/.
// server/up.sh starts it on 127.0.0.1:443 with a self-signed certificate for api.foursquare.com;
// the JVM reaches it through the hosts file and trust store in target/backend (see the pom).
// Usage: node server.js KEY.pem CERT.pem [PORT]   (node only, no npm packages)
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const zlib = require('zlib');

const HOST = 'api.foursquare.com';
const DEFAULT_RADIUS = 10000; // when radius is not given: about a city, as the API does
const DEFAULT_LIMIT = 30;
const MAX_LIMIT = 50;
const VENUES = JSON.parse(fs.readFileSync(path.join(__dirname, 'venues.json'), 'utf8')).venues;

/** Great-circle distance in metres (haversine, mean earth radius). */
function distance(lat1, lng1, lat2, lng2) {
    const rad = Math.PI / 180;
    const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 +
        Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lng2 - lng1) * rad / 2) ** 2;
    return 2 * 6371009 * Math.asin(Math.sqrt(a));
}

/**
 * A venue as the API gives it, with its distance from ll (a venue without category has none, as some
 * real ones); explore adds the venue photos.
 */
function venueJson(v, distanceM, withPhotos) {
    const json = {
        id: v.id,
        name: v.name,
        location: { address: v.address, lat: v.lat, lng: v.lng, distance: distanceM, cc: v.cc, city: v.city },
        categories: v.categoryId ? [{ id: v.categoryId, name: v.categoryName, primary: true }] : [],
        stats: { checkinsCount: v.checkinsCount, usersCount: v.usersCount, tipCount: v.tipCount },
    };
    if (v.rating !== undefined) {
        json.rating = v.rating;
    }
    if (withPhotos) {
        json.photos = v.photo ? {
            count: 1,
            groups: [{ type: 'venue', name: 'Venue photos', count: 1, items: [{
                id: v.id + 'p', prefix: 'https://' + HOST + '/img/general/', suffix: '/' + v.photo + '.png',
                width: 300, height: 300, visibility: 'public' }] }],
        } : { count: 0, groups: [] };
    }
    return json;
}

class ParamError extends Error {}

/** Reads ll, radius and limit, or throws ParamError with the API's message. */
function readParams(query) {
    const ll = query.get('ll');
    if (ll === null) {
        throw new ParamError('Must provide parameters (ll and radius) or (sw and ne) or (near and radius)');
    }
    const m = /^\s*(-?\d+(?:\.\d+)?(?:[eE]-?\d+)?)\s*,\s*(-?\d+(?:\.\d+)?(?:[eE]-?\d+)?)\s*$/.exec(ll);
    const lat = m && Number(m[1]);
    const lng = m && Number(m[2]);
    if (!m || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
        throw new ParamError('ll must be of the form XX.XX,YY.YY (received ' + ll + ')');
    }
    const radius = query.has('radius') ? Number(query.get('radius')) : DEFAULT_RADIUS;
    if (!(radius > 0)) {
        throw new ParamError('radius must be a positive number (received ' + query.get('radius') + ')');
    }
    const limit = query.has('limit') ? Number(query.get('limit')) : DEFAULT_LIMIT;
    if (!Number.isInteger(limit) || limit < 1) {
        throw new ParamError('limit must be a positive integer (received ' + query.get('limit') + ')');
    }
    return { lat, lng, radius, limit: Math.min(limit, MAX_LIMIT) };
}

/** The venues within radius of ll, each with its distance, in the given order, up to limit. */
function venuesAround(p, order) {
    return VENUES
        .map(v => ({ v, d: Math.round(distance(p.lat, p.lng, v.lat, v.lng)) }))
        .filter(e => e.d <= p.radius)
        .sort(order)
        .slice(0, p.limit);
}

function explore(p) {
    // Top picks: most check-ins first.
    const found = venuesAround(p, (a, b) => b.v.checkinsCount - a.v.checkinsCount || a.d - b.d);
    return {
        headerLocation: 'Current map view', totalResults: found.length,
        groups: [{ type: 'Recommended Places', name: 'recommended',
            items: found.map(e => ({ reasons: { count: 0, items: [] }, venue: venueJson(e.v, e.d, true) })) }],
    };
}

function search(p) {
    // Intent checkin: nearest first.
    return { venues: venuesAround(p, (a, b) => a.d - b.d).map(e => venueJson(e.v, e.d, false)) };
}

const CRC_TABLE = [];
for (let n = 0; n < 256; n++) {
    let c = n;
    for (let k = 0; k < 8; k++) {
        c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    }
    CRC_TABLE.push(c >>> 0);
}

/** A w x h PNG in one colour taken from the name. */
function png(name, w, h) {
    let hash = 0;
    for (const c of name) {
        hash = (hash * 31 + c.charCodeAt(0)) >>> 0;
    }
    const rgb = [hash & 0xff, (hash >> 8) & 0xff, (hash >> 16) & 0xff];
    const row = Buffer.alloc(1 + 3 * w);
    for (let x = 0; x < w; x++) {
        row.set(rgb, 1 + 3 * x);
    }
    const chunk = (type, data) => {
        const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
        let crc = 0xffffffff;
        for (const b of body) {
            crc = CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
        }
        const len = Buffer.alloc(4);
        len.writeUInt32BE(data.length);
        const end = Buffer.alloc(4);
        end.writeUInt32BE((crc ^ 0xffffffff) >>> 0);
        return Buffer.concat([len, body, end]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(w, 0);
    ihdr.writeUInt32BE(h, 4);
    ihdr.set([8, 2, 0, 0, 0], 8); // 8 bit, RGB
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function sendJson(res, code, meta, response) {
    const body = JSON.stringify({ meta: Object.assign({ code }, meta), response });
    res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(body);
}

function handle(req, res) {
    const url = new URL(req.url, 'https://' + HOST);
    const image = /^\/img\/general\/(\d+)x(\d+)\/([\w-]+)\.png$/.exec(url.pathname);
    if (req.method === 'GET' && image && image[1] > 0 && image[2] > 0 && image[1] <= 2000 && image[2] <= 2000) {
        res.writeHead(200, { 'Content-Type': 'image/png' });
        res.end(png(image[3], Number(image[1]), Number(image[2])));
        return;
    }
    const endpoint = { '/v2/venues/explore': explore, '/v2/venues/search': search }[url.pathname];
    if (req.method !== 'GET' || !endpoint) {
        sendJson(res, 404, { errorType: 'endpoint_error', errorDetail: 'Endpoint not found' }, {});
        return;
    }
    try {
        sendJson(res, 200, { requestId: Date.now().toString(16) }, endpoint(readParams(url.searchParams)));
    } catch (e) {
        if (!(e instanceof ParamError)) {
            throw e;
        }
        sendJson(res, 400, { errorType: 'param_error', errorDetail: e.message }, {});
    }
}

const [keyFile, certFile, port = '443'] = process.argv.slice(2);
https.createServer({ key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile) }, (req, res) => {
    handle(req, res);
    console.log(new Date().toISOString(), req.method, req.url, res.statusCode);
}).listen(Number(port), '127.0.0.1', () => console.log('Foursquare replacement on https://127.0.0.1:' + port));
