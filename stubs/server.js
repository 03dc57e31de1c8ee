// Stand-in for the servers the Clique SDK talks to (see ../../shared/DESIGN.md and the README):
// the Clique REST API and its socket.io conference events and PeerJS signalling on
// api.service.example (127.0.0.1:443), and the media node speaking Verto JSON-RPC on
// node.service.example (127.0.0.2:443). It also plays a web participant who shares a screen.
// State lives in memory.
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');
const { WebSocketServer } = require('ws');

const NODE_DOMAIN = 'node.service.example';
const dir = path.join(__dirname, 'target');
const tls = { key: fs.readFileSync(path.join(dir, 'key.pem')), cert: fs.readFileSync(path.join(dir, 'cert.pem')) };

const users = new Map();        // uuid -> user
const conferences = new Map();  // id -> conference
const calls = new Map();        // Verto callID -> { ws, uuid, conferenceId, entry }
const peers = new Map();        // PeerJS id -> websocket, or the stand-in sharer
const logBatches = [];
const authTokens = new Set();   // 'uuid token' pairs seen on REST calls

const uuid = () => crypto.randomUUID();

function newUser(fields) {
  const id = uuid();
  const user = Object.assign({ uuid: id, id, token: uuid(), sip_pwd: uuid(), meta: {}, history: [] }, fields);
  users.set(id, user);
  return user;
}

// What other members and the user routes see: no history.
function publicUser(user) {
  const { history, ...rest } = user;
  return rest;
}

function conferenceJson(c) {
  const { members, invites, sharer, ...rest } = c;
  return rest;
}

// ---------------------------------------------------------------- conference events

function emit(conferenceId, event) {
  io.to(conferenceId).emit('event', event);
}

function addMember(c, user) {
  if (c.members.size === 0) emit(c.id, { Action: 'conference-create' });
  c.members.set(user.uuid, user);
  for (const call of calls.values()) if (call.conferenceId === c.id) call.entry.participants.add(user.uuid);
  emit(c.id, { Action: 'add-member', 'Caller-Caller-ID-Number': user.uuid, User: publicUser(user) });
}

function deleteMember(c, memberUuid) {
  if (!c.members.delete(memberUuid)) return;
  emit(c.id, { Action: 'del-member', 'Caller-Caller-ID-Number': memberUuid });
  if (c.members.size === 0) emit(c.id, { Action: 'conference-destroy' });
}

// ---------------------------------------------------------------- REST API

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const ok = (res, body) => send(res, 200, Object.assign({ ok: true }, body));
const fail = (res, status, code, msg) => send(res, status, { error: { code, desc: [{ msg }] } });
const notFound = (res, what) => fail(res, 404, 'not_found', what + ' not found');

const routes = [
  ['POST', /^\/api\/v2\/users$/, (req, res, body) => {
    const user = newUser(body && body.display_name ? { display_name: body.display_name } : {});
    ok(res, { user: publicUser(user) });
  }],
  ['GET', /^\/api\/v2\/users\/([^/]+)$/, (req, res, body, [id]) => {
    const user = users.get(id);
    user ? ok(res, { user: publicUser(user) }) : notFound(res, 'User');
  }],
  ['PUT', /^\/api\/v2\/users\/([^/]+)$/, (req, res, body, [id]) => {
    const user = users.get(id);
    if (!user) return notFound(res, 'User');
    const meta = (body && body.meta) || {};
    if (meta.number != null && !/^\+?\d{7,15}$/.test(meta.number)) {
      return fail(res, 422, 'validation_error', 'Invalid phone number: ' + meta.number);
    }
    if (body && body.display_name !== undefined) user.display_name = body.display_name;
    user.meta = Object.assign(user.meta, meta);
    ok(res, { user: publicUser(user) });
  }],
  ['GET', /^\/api\/v2\/users\/([^/]+)\/call_history$/, (req, res, body, [id], query) => {
    const user = users.get(id);
    if (!user) return notFound(res, 'User');
    const skip = parseInt(query.get('skip'), 10) || 0;
    const top = parseInt(query.get('top'), 10) || user.history.length;
    const now = Date.now();
    const history = user.history.slice().reverse().slice(skip, skip + top).map((e) => ({
      conference_id: e.conference_id,
      start_date: new Date(e.start).toISOString(),
      duration: Math.round(((e.end || now) - e.start) / 1000),
      participants: e.participants.size,
      ongoing: !e.end,
    }));
    ok(res, { history });
  }],
  ['POST', /^\/api\/v2\/conferences$/, (req, res, body) => {
    if (!body || !users.has(body.creator_uuid)) return fail(res, 422, 'validation_error', 'Unknown creator_uuid');
    const id = uuid();
    const c = {
      id, creator_uuid: body.creator_uuid, node_domain: NODE_DOMAIN, locked: false,
      phone_number: '+1202555' + String(1000 + conferences.size).slice(-4),
      Settings: Object.assign({ assign_phone_number: false, wait_for_moderator: false, e1_joins_muted: false,
        record_all_conferences: false }, body.Settings),
      members: new Map(), invites: {}, sharer: null,
    };
    conferences.set(id, c);
    ok(res, { conference: conferenceJson(c) });
  }],
  ['POST', /^\/api\/v2\/conferences\/([^/]+)\/start$/, (req, res, body, [id]) => {
    const c = conferences.get(id);
    c ? ok(res, { conference: conferenceJson(c) }) : notFound(res, 'Conference');
  }],
  ['GET', /^\/api\/v2\/conferences\/([^/]+)\/settings$/, (req, res, body, [id]) => {
    const c = conferences.get(id);
    c ? ok(res, { settings: c.Settings }) : notFound(res, 'Conference');
  }],
  ['GET', /^\/api\/v2\/conferences\/([^/]+)\/user-list-hash$/, (req, res, body, [id]) => {
    const c = conferences.get(id);
    if (!c) return notFound(res, 'Conference');
    const result = {};
    for (const [key, user] of c.members) result[key] = Object.assign(publicUser(user), { screen_shared: c.sharer === key });
    ok(res, { result });
  }],
  ['GET', /^\/api\/v2\/nodes\/$/, (req, res) => ok(res, { result: [{ domain_name: NODE_DOMAIN }] })],
  ['POST', /^\/api\/v2\/invites\/([^/]+)\/send$/, (req, res, body, [id]) => {
    const c = conferences.get(id);
    if (!c) return notFound(res, 'Conference');
    const contacts = (body && body.call && body.call.contacts) || [];
    ok(res, {});
    for (const { contact, name } of contacts) {
      const invite = { contact, name, status: 'ringing', attempts: 1 };
      c.invites[uuid()] = invite;
      const member = newUser({ display_name: name, meta: { number: contact, name, direction: 'outbound', conference_id: id } });
      addMember(c, member);
      for (const status of ['ringing', 'answered']) {
        invite.status = status;
        emit(id, { Action: 'call-status', 'Caller-Callee-ID-Number': member.uuid, Status: status });
      }
    }
  }],
  ['GET', /^\/api\/v2\/invites\/([^/]+)\/initial-data$/, (req, res, body, [id]) => {
    const c = conferences.get(id);
    c ? ok(res, { invites: c.invites }) : notFound(res, 'Conference');
  }],
  ['POST', /^\/api\/v2\/recording\/([^/]+)\/(start|stop)$/, (req, res, body, [id, action]) => {
    if (!conferences.has(id)) return notFound(res, 'Conference');
    ok(res, {});
    emit(id, { Action: action + '-recording' });
  }],
  ['POST', /^\/api\/v2\/logs$/, (req, res, body) => {
    const logs = (body && body.logs) || [];
    logBatches.push({ token: req.headers.token, uuid: req.headers.uuid, logs });
    console.log('stand-in: received a batch of ' + logs.length + ' log entries');
    ok(res, {});
  }],
  // Control routes: what only the media server or a web participant can cause.
  ['POST', /^\/stub\/events\/([^/]+)$/, (req, res, body, [id]) => {
    const c = conferences.get(id);
    if (!c) return notFound(res, 'Conference');
    const member = body['Caller-Caller-ID-Number'];
    if (body.Action === 'add-member') c.members.set(body.User.uuid, users.get(body.User.uuid) || body.User);
    if (body.Action === 'del-member') c.members.delete(member);
    if (body.Action === 'screen-share-start') c.sharer = member;
    if (body.Action === 'screen-share-stop') c.sharer = null;
    emit(id, body);
    ok(res, {});
  }],
  ['GET', /^\/stub\/peers\/([^/]+)\/received$/, (req, res, body, [id]) => {
    const peer = peers.get(id);
    ok(res, peer && peer.received ? { connectionId: peer.connectionId, messages: peer.received } : { messages: [] });
  }],
  ['GET', /^\/stub\/logs$/, (req, res) => ok(res, { batches: logBatches })],
];

// The SDK joins its base URL, which ends in '/', with paths that may start with one.
const parseUrl = (req) => new URL(req.url.replace(/^\/{2,}/, '/'), 'https://api.service.example');

function handle(req, res) {
  let data = '';
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    const url = parseUrl(req);
    const pathname = url.pathname;
    if (!pathname.startsWith('/stub/') && !req.headers.token) return fail(res, 401, 'unauthorized', 'Missing token');
    if (req.headers.uuid) authTokens.add(req.headers.uuid + ' ' + req.headers.token);
    let body = null;
    try {
      body = data ? JSON.parse(data) : null;
    } catch (e) {
      return fail(res, 400, 'bad_request', 'Body is not JSON');
    }
    for (const [method, pattern, handler] of routes) {
      const m = req.method === method && pattern.exec(pathname);
      if (m) return handler(req, res, body, m.slice(1).map(decodeURIComponent), url.searchParams);
    }
    notFound(res, 'Route ' + req.method + ' ' + pathname);
  });
}

const api = https.createServer(tls, handle);
const io = new Server(api, { destroyUpgrade: false });

// The member's own token, or an auth token seen with the member's uuid, opens a conference's room.
io.use((socket, next) => {
  const { conference_id: conferenceId, token, user_uuid: userUuid } = socket.handshake.query;
  const user = users.get(userUuid);
  const allowed = user && (user.token === token || authTokens.has(userUuid + ' ' + token));
  next(allowed && conferences.has(conferenceId) ? undefined : new Error('unauthorized'));
});

io.on('connection', (socket) => {
  const conferenceId = socket.handshake.query.conference_id;
  const c = conferences.get(conferenceId);
  socket.join(conferenceId);
  const relay = (name, action) => socket.on(name, (member) => emit(conferenceId, { Action: action, 'Caller-Caller-ID-Number': member }));
  relay('mute-local', 'mute-member');
  relay('unmute-local', 'unmute-member');
  for (const action of ['lock', 'unlock']) {
    socket.on(action, () => {
      c.locked = action === 'lock';
      emit(conferenceId, { Action: action });
    });
  }
  socket.on('kick', (member) => {
    emit(conferenceId, { Action: 'kick-member', 'Caller-Caller-ID-Number': member });
    endCalls((call) => call.conferenceId === conferenceId && call.uuid === member);
    deleteMember(c, member);
  });
  socket.on('setgrace', (arg) => {
    if (arg !== '2') return emit(conferenceId, { Action: 'setgrace' });
    endCalls((call) => call.conferenceId === conferenceId);
    for (const member of [...c.members.keys()]) deleteMember(c, member);
  });
  socket.on('broadcast', (event) => {
    if (event && event.Action === 'call-me') offerScreen(c, event['Caller-Caller-ID-Number']);
  });
});

// ---------------------------------------------------------------- PeerJS signalling and the sharer

const peerId = (conferenceId, memberUuid) => conferenceId + '_' + memberUuid;

function screenSdp() {
  return 'v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n'
    + 'm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n'
    + 'm=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n';
}

// The web participant in c.sharer offers its screen to the member who asked.
function offerScreen(c, callerUuid) {
  if (!c.sharer) return;
  const src = peerId(c.id, c.sharer);
  const dst = peerId(c.id, callerUuid);
  const connectionId = 'mc_' + crypto.randomBytes(6).toString('hex');
  const sharer = {
    connectionId,
    received: [],
    deliver(message) {
      this.received.push(message);
      const payload = message.payload || {};
      if (message.type === 'ANSWER' && payload.connectionId === connectionId) {
        relayPeer({ type: 'CANDIDATE', src, dst, payload: { type: 'media', connectionId,
          candidate: { candidate: 'candidate:2 1 udp 2122260223 127.0.0.1 9 typ host', sdpMid: '0', sdpMLineIndex: 0 } } });
      }
    },
  };
  peers.set(src, sharer);
  relayPeer({ type: 'OFFER', src, dst, payload: { type: 'media', connectionId, sdp: { type: 'offer', sdp: screenSdp() } } });
}

function relayPeer(message) {
  const peer = peers.get(message.dst);
  if (!peer) return;
  if (peer.deliver) return peer.deliver(message);
  peer.send(JSON.stringify(message));
}

const peerServer = new WebSocketServer({ noServer: true });
api.on('upgrade', (req, socket, head) => {
  const url = parseUrl(req);
  if (url.pathname !== '/peermanager/peerjs') return;
  const id = url.searchParams.get('id');
  if (!id || !url.searchParams.get('token')) return socket.destroy();
  peerServer.handleUpgrade(req, socket, head, (ws) => {
    peers.set(id, ws);
    ws.send(JSON.stringify({ type: 'OPEN' }));
    ws.on('message', (data) => {
      try {
        const message = JSON.parse(data);
        if (message.dst) relayPeer(Object.assign(message, { src: id }));
      } catch (e) {
        console.error('stand-in: bad PeerJS message', String(data));
      }
    });
    ws.on('close', () => { if (peers.get(id) === ws) peers.delete(id); });
  });
});

// ---------------------------------------------------------------- media node (Verto)

function answerSdp(offer) {
  const kinds = (offer.match(/^m=\w+/gm) || []).map((line) => line.slice(2));
  return 'v=0\r\no=- 2 2 IN IP4 127.0.0.2\r\ns=-\r\nt=0 0\r\n' + kinds.map((kind, i) =>
    'm=' + kind + ' 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:' + i + '\r\na=sendrecv\r\n').join('');
}

function endCall(callId, byNode) {
  const call = calls.get(callId);
  if (!call) return;
  calls.delete(callId);
  call.entry.end = Date.now();
  if (byNode && call.ws.readyState === 1) {
    call.ws.send(JSON.stringify({ jsonrpc: '2.0', id: Date.now(), method: 'verto.bye', params: { callID: callId } }));
  }
  const c = conferences.get(call.conferenceId);
  if (c) deleteMember(c, call.uuid);
}

function endCalls(filter) {
  for (const [callId, call] of [...calls]) if (filter(call)) endCall(callId, true);
}

const node = https.createServer(tls, (req, res) => fail(res, 404, 'not_found', 'Media node speaks websocket only'));
const verto = new WebSocketServer({ server: node });
verto.on('connection', (ws) => {
  let login = null;
  const reply = (id, result) => ws.send(JSON.stringify({ jsonrpc: '2.0', id, result }));
  const error = (id, code, message) => ws.send(JSON.stringify({ jsonrpc: '2.0', id, error: { code, message } }));
  const request = (method, params) => ws.send(JSON.stringify({ jsonrpc: '2.0', id: Date.now(), method, params }));
  ws.on('message', (data) => {
    let msg;
    try {
      msg = JSON.parse(data);
    } catch (e) {
      return console.error('stand-in: bad Verto message', String(data));
    }
    const params = msg.params || {};
    const dialog = params.dialogParams || {};
    switch (msg.method) {
      case 'login': {
        const user = users.get(params.login);
        if (!user || user.sip_pwd !== params.passwd) return error(msg.id, -32000, 'Authentication Required');
        login = user;
        return reply(msg.id, { message: 'logged in', sessid: params.sessid });
      }
      case 'echo':
        return reply(msg.id, params);
      case 'verto.invite': {
        if (!login) return error(msg.id, -32000, 'Authentication Required');
        const callId = dialog.callId;
        const number = String(dialog.destination_number || '');
        const conferenceId = number.startsWith('conference_') ? number.slice('conference_'.length) : null;
        const c = conferenceId && conferences.get(conferenceId);
        if (conferenceId && !c) return error(msg.id, -32002, 'Conference not found');
        const entry = { conference_id: conferenceId, start: Date.now(), end: null, participants: new Set(c ? c.members.keys() : []) };
        calls.set(callId, { ws, uuid: login.uuid, conferenceId, entry });
        reply(msg.id, { message: 'CALL CREATED', callID: callId });
        if (c) {
          login.history.push(entry);
          addMember(c, login);
        }
        request('verto.media', { callID: callId, sdp: answerSdp(params.sdp || '') });
        return request('verto.answer', { callID: callId });
      }
      case 'verto.bye':
        endCall(dialog.callId, false);
        return reply(msg.id, { callID: dialog.callId, message: 'CALL ENDED' });
      default:
        if (msg.method) error(msg.id, -32601, 'Method not found');
    }
  });
  ws.on('close', () => endCalls((call) => call.ws === ws));
});

api.listen(443, '127.0.0.1', () => {
  node.listen(443, '127.0.0.2', () => console.log('stand-in: ready'));
});
