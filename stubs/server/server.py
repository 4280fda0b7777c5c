#!/usr/bin/env python3
# Stand-in for the configuration, delivery (edge), entitlement, permissions (amas) and logging
# servers of the reader app, for local runs and tests. It is not the real service: everything it
# answers is built at request time from a content folder (see the README's section on the
# stand-in server); sign-ins, purchases, metering and log events live in memory only.
#
#   python3 stubs/server/server.py [--port 18080] [--content stubs/server/content]
#                                  [--page-size 2] [--accept-unsigned-receipts]

import argparse
import base64
import hashlib
import hmac
import html
import json
import mimetypes
import os
import re
import secrets
import threading
import time
import xml.etree.ElementTree as ET
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlencode, urlsplit

MIME = {
    'publication': 'application/vnd.adobe.publication+json; version=1',
    'collection': 'application/vnd.adobe.view+json; version=2',
    'elements': 'application/vnd.adobe.viewelements+json; version=2',
    'search': 'application/vnd.adobe.search+json; version=2',
    'searchelements': 'application/vnd.adobe.searchelements+json; version=2',
    'layout': 'application/vnd.adobe.layout+json; version=1',
    'article': 'application/vnd.adobe.article+json; version=2',
    'productids': 'application/vnd.adobe.productids+json; version=1',
    'banner': 'application/vnd.adobe.banner+json; version=1',
    'cardtemplate': 'application/vnd.adobe.cardtemplate+json; version=1',
}
SYMLINK = 'application/vnd.adobe.symboliclink+json'
# content folder -> type segment of hrefs and entity ids (EntityType.toEdsIdString) and entityType
EDS_TYPE = {'collection': 'view', 'article': 'Article', 'banner': 'Banner', 'layout': 'Layout', 'cardtemplate': 'CardTemplate'}
ENTITY_TYPE = {'collection': 'view', 'article': 'article', 'banner': 'banner', 'layout': 'layout', 'cardtemplate': 'cardTemplate'}
KIND = {v.lower(): k for k, v in EDS_TYPE.items()}
# content keys that name other content; they become links instead of being copied
REFS = ('elements', 'layout', 'cardTemplates', 'topLevelContent', 'logo', 'thumbnail', 'package', 'sharedResources', 'webLink')
TICKET_TTL = 3600 * 1000
GRANT_TTL = 600
KEY_ID = 'standin-%s' % secrets.token_hex(4)
KEY = secrets.token_bytes(32)


def now_ms():
    return int(time.time() * 1000)


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ')


class Content:
    """Reads the content folder; nothing is cached, so edits show at the next request."""

    def __init__(self, root, page_size):
        self.root = root
        self.page_size = page_size

    def path(self, *parts):
        full = os.path.normpath(os.path.join(self.root, *parts))
        if not full.startswith(os.path.normpath(self.root) + os.sep):
            raise KeyError(parts)
        return full

    def json(self, *parts):
        try:
            with open(self.path(*parts), encoding='utf-8') as f:
                return json.load(f)
        except (FileNotFoundError, KeyError):
            return None

    def names(self, kind):
        folder = self.path(kind)
        return sorted(n[:-5] for n in os.listdir(folder) if n.endswith('.json')) if os.path.isdir(folder) else []

    def files(self, *parts):
        """(relative href, full path) of every file below a folder, sorted."""
        top = self.path(*parts)
        found = []
        for folder, _, names in os.walk(top):
            for n in names:
                full = os.path.join(folder, n)
                found.append((os.path.relpath(full, top).replace(os.sep, '/'), full))
        return sorted(found)

    # -- entities --------------------------------------------------------------------------

    def href(self, pid, kind, name):
        return '/publication/%s/%s/%s' % (pid, EDS_TYPE[kind], name)

    def stamp(self, paths):
        """Version (md5 of the files) and modification date of an entity."""
        md5 = hashlib.md5()
        for p in paths:
            with open(p, 'rb') as f:
                md5.update(f.read())
        return md5.hexdigest()[:12], iso(max(os.path.getmtime(p) for p in paths))

    def entity_paths(self, kind, name, data):
        paths = [self.path(kind, name + '.json')]
        if kind == 'article' and data.get('package'):
            paths += [full for _, full in self.files('package', data['package'])]
        return paths

    def link(self, pid, kind, name):
        data = self.json(kind, name + '.json')
        version = self.stamp(self.entity_paths(kind, name, data))[0] if data is not None else None
        return {'href': self.href(pid, kind, name) + ';version=%s' % version, 'entityId': 'urn:%s:%s:%s' % (pid, EDS_TYPE[kind], name),
                'entityName': name, 'version': version}

    def entity(self, pid, kind, name):
        data = self.json(kind, name + '.json')
        if data is None:
            return None
        version, modified = self.stamp(self.entity_paths(kind, name, data))
        href = self.href(pid, kind, name)
        doc = {k: v for k, v in data.items() if k not in REFS}
        doc.update(entityType=ENTITY_TYPE[kind], entityId='urn:%s:%s:%s' % (pid, EDS_TYPE[kind], name), name=name,
                   version=version, modified=modified, publicationId='urn:' + pid)
        # self names this version of the entity; latestVersion always gives the newest one.
        links = {'self': {'href': href + ';version=' + version}, 'latestVersion': {'href': href}}
        if 'thumbnail' in data:
            links['thumbnail'] = {'href': '/publication/%s/images/%s' % (pid, data['thumbnail'])}
        if kind == 'collection':
            links['elements'] = {'href': href + '/elements'}
            if 'layout' in data:
                links['layout'] = self.link(pid, 'layout', data['layout'])
        elif kind == 'article':
            links['productIds'] = {'href': href + '/productIds'}
            if data.get('package'):
                links['manifest'] = {'href': href + '/contents/manifest.xml'}
                links['contentUrl'] = {'href': href + '/contents/manifest.json'}
        elif kind == 'banner' and 'webLink' in data:
            links['webLink'] = {'href': data['webLink']}
        elif kind == 'layout':
            links['cardTemplates'] = [self.link(pid, 'cardtemplate', n) for n in data.get('cardTemplates', [])]
        doc['_links'] = links
        return doc

    def publication(self, pid, query):
        data = self.json('publication', pid + '.json')
        if data is None:
            return None
        version, modified = self.stamp([self.path('publication', pid + '.json')])
        doc = {k: v for k, v in data.items() if k not in REFS}
        base = '/publication/' + pid
        doc.update(entityType='publication', entityId='urn:' + pid, name=pid, version=version, modified=modified,
                   publicationId='urn:' + pid)
        doc['_links'] = {'self': {'href': base + ';version=' + version + query},
                         'latestVersion': {'href': base + query},
                         'getEntity': {'href': base + '/{entityType}/{entityName}{?deviceSegment}'},
                         'search': {'href': base + '/search{?q,deviceSegment}'}}
        if 'logo' in data:
            doc['_links']['logo'] = {'href': base + '/images/' + data['logo']}
        if 'topLevelContent' in data:
            doc['_links']['topLevelContentBrowsePage'] = self.link(pid, 'collection', data['topLevelContent'])
        return doc

    def refs(self, data):
        """The (kind, name, card template) of a collection's elements that exist."""
        return [(e['type'], e['name'], e.get('cardTemplate')) for e in data.get('elements', [])
                if e.get('type') in EDS_TYPE and self.json(e['type'], e['name'] + '.json') is not None]

    def page(self, pid, refs, base, page, element_name=None):
        """One page of elements; with element_name the page holding that element (None if absent)."""
        size = self.page_size
        if element_name is not None:
            index = next((i for i, r in enumerate(refs) if r[1] == element_name), None)
            if index is None:
                return None
            page = index // size + 1
        if page < 1 or (page > 1 and (page - 1) * size >= len(refs)):
            return None
        sep = '&' if '?' in base else '?'
        elements = []
        for kind, name, template in refs[(page - 1) * size:page * size]:
            doc = self.entity(pid, kind, name)
            if template:
                doc['_links']['cardTemplate'] = self.link(pid, 'cardtemplate', template)
            elements.append(doc)
        links = {'self': {'href': '%s%spage=%d' % (base, sep, page)}}
        if page * size < len(refs):
            links['next'] = {'href': '%s%spage=%d' % (base, sep, page + 1)}
        if page > 1:
            links['prev'] = {'href': '%s%spage=%d' % (base, sep, page - 1)}
        return {'totalNumberOfItems': len(refs), 'elements': elements, '_links': links}

    def search(self, q):
        """Articles, collections and banners whose title or keywords hold every word of q."""
        words = q.lower().split()
        template = (self.json('project.json') or {}).get('search', {}).get('cardTemplate')
        found = []
        for kind in ('article', 'collection', 'banner'):
            for name in self.names(kind):
                data = self.json(kind, name + '.json')
                text = ' '.join([data.get('title', ''), data.get('shortTitle', '')] + data.get('keywords', [])).lower()
                if words and all(w in text for w in words):
                    found.append((kind, name, template))
        return found

    def restrictions(self, pid, refs):
        """The visibility restrictions the collections put on these elements."""
        ids = {'urn:%s:%s:%s' % (pid, EDS_TYPE[kind], name) for kind, name, _ in refs}
        found = {}
        for c in self.names('collection'):
            for entity_id, rule in (self.json('collection', c + '.json').get('restrictedCollectionMap') or {}).items():
                if entity_id in ids:
                    found[entity_id] = rule
        return found

    def product_ids(self, name):
        """The product ids that open an article: its own and those of the collections holding it."""
        ids = list((self.json('article', name + '.json') or {}).get('productIds', []))
        for c in self.names('collection'):
            data = self.json('collection', c + '.json')
            if any(e.get('type') == 'article' and e.get('name') == name for e in data.get('elements', [])):
                ids += data.get('productIds', [])
        return ids

    # -- packages --------------------------------------------------------------------------

    def resource(self, href, full):
        with open(full, 'rb') as f:
            body = f.read()
        kind = mimetypes.guess_type(full)[0] or 'application/octet-stream'
        return {'href': href, 'type': kind, 'length': len(body), 'md5': hashlib.md5(body).hexdigest()}

    def manifest_xml(self, package):
        own = self.path('package', package, 'manifest.xml')
        if os.path.isfile(own):  # a package that holds its own manifest is served with it as is
            with open(own, 'rb') as f:
                return f.read()
        files = self.files('package', package)
        hrefs = [h for h, _ in files]
        root = ET.Element('manifest', version='2.0', dateModified=iso(max(os.path.getmtime(f) for _, f in files)))
        if 'index.html' in hrefs:
            ET.SubElement(root, 'index', type='text/html', href='index.html')
        elif 'article.xml' in hrefs:
            ET.SubElement(root, 'index', type='application/xml', href='article.xml')
        if 'overlays.xml' in hrefs:
            ET.SubElement(root, 'overlays', href='overlays.xml')
        resources = ET.SubElement(root, 'resources')
        for href, full in files:
            ET.SubElement(resources, 'resource', {k: str(v) for k, v in self.resource(href, full).items()})
        return b'<?xml version="1.0" encoding="UTF-8"?>\n' + ET.tostring(root)

    def manifest_json(self, files, symlinks=()):
        resources = [self.resource(h, f) for h, f in files]
        for href, body in symlinks:
            resources.append({'href': href, 'type': SYMLINK, 'length': len(body), 'md5': hashlib.md5(body).hexdigest()})
        dates = [os.path.getmtime(f) for _, f in files]
        return {'version': '2.0', 'dateModified': iso(max(dates)) if dates else None, '_links': {'resources': resources}}

    def symlink(self, pid, name):
        return json.dumps({'href': '/publication/%s/sharedResource/%s/' % (pid, name)}).encode()


class State:
    """What the servers remember while running: sessions, purchases, previews and log events."""

    def __init__(self):
        self.lock = threading.Lock()
        self.tokens = {}      # auth token -> user email
        self.web = {}         # device uuid -> token of a web sign-in made on that device
        self.purchases = {}   # owner (email, or "device:" + uuid) -> bought offer ids
        self.orders = {}      # store order id -> owner
        self.previews = {}    # (device uuid, period start) -> consumed article entity ids
        self.grants = {}      # (client address, publication, article) -> expiry of a package download
        self.events = []      # logging events


def sign(text):
    return hmac.new(KEY, text.encode(), hashlib.sha256).hexdigest()


def der(buf, i):
    """(start, end) of the value of the DER element at i."""
    length, i = buf[i + 1], i + 2
    if length & 0x80:
        n = length & 0x7f
        length, i = int.from_bytes(buf[i:i + n], 'big'), i + n
    return i, i + length


def rsa_verify(key_b64, data, signature_b64):
    """RSASSA-PKCS1-v1_5 with SHA-1 (the store's receipt signature) against a base64 X.509 key."""
    spki = base64.b64decode(key_b64)
    s, _ = der(spki, 0)
    _, algo_end = der(spki, s)
    bits, bits_end = der(spki, algo_end)
    rsa = spki[bits + 1:bits_end]
    s, _ = der(rsa, 0)
    ns, ne = der(rsa, s)
    es, ee = der(rsa, ne)
    n, e = int.from_bytes(rsa[ns:ne], 'big'), int.from_bytes(rsa[es:ee], 'big')
    k = (n.bit_length() + 7) // 8
    em = pow(int.from_bytes(base64.b64decode(signature_b64), 'big'), e, n).to_bytes(k, 'big')
    info = bytes.fromhex('3021300906052b0e03021a05000414') + hashlib.sha1(data.encode()).digest()
    return em == b'\x00\x01' + b'\xff' * (k - 3 - len(info)) + b'\x00' + info


def period_start(period, offset):
    """Start of the current (offset 0) or next (offset 1) metering period, epoch ms (UTC)."""
    d = datetime.now(timezone.utc).replace(hour=0, minute=0, second=0, microsecond=0)
    if period == 'day':
        d += timedelta(days=offset)
    elif period == 'week':
        d += timedelta(days=7 * offset - d.weekday())
    else:
        d = d.replace(day=1)
        for _ in range(offset):
            d = (d + timedelta(days=32)).replace(day=1)
    return int(d.timestamp() * 1000)


def expand_query(template, values):
    """Expands the {?a,b} parts of a URI template with the defined values."""
    def one(m):
        pairs = ['%s=%s' % (k, quote(values[k], safe='')) for k in m.group(1).split(',') if values.get(k) is not None]
        return '?' + '&'.join(pairs) if pairs else ''
    return re.sub(r'\{\?([^}]*)\}', one, template)


class Handler(BaseHTTPRequestHandler):
    server_version = 'StandIn/1'

    # -- plumbing --------------------------------------------------------------------------

    def send(self, code, body=b'', ctype='text/plain; charset=utf-8', headers=()):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, code, doc, ctype='application/json'):
        self.send(code, json.dumps(doc), ctype)

    def send_file(self, full):
        if not os.path.isfile(full):
            return self.send(404, 'not found')
        with open(full, 'rb') as f:
            self.send(200, f.read(), mimetypes.guess_type(full)[0] or 'application/octet-stream')

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def body_json(self):
        raw = self.body()
        return json.loads(raw) if raw.strip() else {}

    def base(self):
        return 'http://127.0.0.1:%d' % self.server.server_address[1]

    def route(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.url = url
        parts = [unquote(p) for p in url.path.split('/')[1:]]
        top = parts[0] if parts else ''
        try:
            if top == 'config' and method == 'GET':
                return self.config(parts[1:])
            if top == 'eds' and method == 'GET':
                return self.delivery(parts[1:])
            if top == 'ent':
                return self.entitlement(method, parts[1:])
            if top == 'amas' and parts[1:] == ['permissions'] and method == 'GET':
                return self.permissions()
            if top == 'log':
                return self.logging(method, parts[1:])
            if url.path == '/articles.json' and method == 'GET':
                return self.articles_json()
            if len(parts) == 1 and top.endswith('.html') and method == 'GET':
                return self.send_file(self.server.content.path('pages', top))
        except (KeyError, ValueError, TypeError, AttributeError, ET.ParseError) as e:
            return self.send_json(400, {'errorCode': 'BAD_RESPONSE', 'message': 'Bad request: %r' % e})
        self.send(404, 'not found')

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    # -- configuration ---------------------------------------------------------------------

    def config(self, parts):
        if parts != ['1'] or self.query.get('role') != 'viewer':
            return self.send(404, 'not found')
        base = self.base()
        endpoints = {'edge': base + '/eds', 'preview_edge': base + '/eds', 'entitlement': base + '/ent',
                     'logging': base + '/log', 'amas': base + '/amas'}
        result = ET.Element('result')
        ET.SubElement(result, 'apis')
        element = ET.SubElement(result, 'endpoints')
        for name, href in endpoints.items():
            ET.SubElement(element, name).text = href
        self.send(200, ET.tostring(result), 'application/xml')

    # -- delivery --------------------------------------------------------------------------

    def delivery(self, parts):
        c = self.server.content
        parts = [p.split(';')[0] for p in parts]  # a ;version= names the version asked for: the newest is served
        if len(parts) < 2 or parts[0] != 'publication' or c.json('publication', parts[1] + '.json') is None:
            return self.send(404, 'not found')
        pid, rest = parts[1], parts[2:]
        if not rest:
            query = '?' + self.url.query if self.url.query else ''
            return self.send_json(200, c.publication(pid, query), MIME['publication'])
        if rest[0] == 'images' and len(rest) == 2:
            return self.send_file(c.path('images', rest[1]))
        if rest[0] == 'search':
            return self.search(pid, rest[1:])
        if rest[0] == 'symlink' and len(rest) == 2 and os.path.isdir(c.path('shared', rest[1])):
            return self.send(200, c.symlink(pid, rest[1]), SYMLINK)
        if rest[0] == 'sharedResource' and len(rest) >= 3:
            name, sub = rest[1], '/'.join(rest[2:])
            if sub == '':
                prefix = '/publication/%s/sharedResource/%s/' % (pid, name)
                files = [(prefix + h, f) for h, f in c.files('shared', name)]
                return self.send_json(200, c.manifest_json(files), 'application/json') if files else self.send(404, 'not found')
            return self.send_file(c.path('shared', name, sub))
        kind = KIND.get(rest[0].lower())
        if kind is None or len(rest) < 2:
            return self.send(404, 'not found')
        name = rest[1].split(';')[0]
        data = c.json(kind, name + '.json')
        if data is None:
            return self.send(404, 'not found')
        if len(rest) == 2:
            return self.send_json(200, c.entity(pid, kind, name), MIME[kind])
        if kind == 'collection' and rest[2:] == ['elements']:
            page = c.page(pid, c.refs(data), c.href(pid, kind, name) + '/elements', int(self.query.get('page', 1)),
                          self.query.get('elementName'))
            return self.send_json(200, page, self.elements_mime()) if page else self.send(404, 'not found')
        if kind == 'article' and rest[2:] == ['productIds']:
            return self.send_json(200, {'productIds': data.get('productIds', [])}, MIME['productids'])
        if kind == 'article' and rest[2] == 'contents' and data.get('package'):
            return self.package(pid, name, data, '/'.join(rest[3:]))
        self.send(404, 'not found')

    def elements_mime(self):
        return MIME['searchelements'] if 'searchelements' in self.headers.get('Accept', '') else MIME['elements']

    def search(self, pid, rest):
        c = self.server.content
        q = self.query.get('q', '')
        refs = c.search(q)
        base = '/publication/%s/search' % pid
        elements_href = base + '/elements?' + urlencode({'q': q})
        if rest == ['elements']:
            page = c.page(pid, refs, elements_href, int(self.query.get('page', 1)), self.query.get('elementName'))
            return self.send_json(200, page, self.elements_mime()) if page else self.send(404, 'not found')
        if rest:
            return self.send(404, 'not found')
        layout = (c.json('project.json') or {}).get('search', {}).get('layout')
        href = base + '?' + self.url.query
        doc = {'entityType': 'view', 'entityId': 'search:' + q, 'name': q, 'title': q, 'isSearch': True,
               'searchKeyword': q, 'publicationId': 'urn:' + pid,
               'version': hashlib.md5(json.dumps(refs).encode()).hexdigest()[:12],
               'elements': c.page(pid, refs, elements_href, 1),
               '_links': {'self': {'href': href}, 'latestVersion': {'href': href}, 'elements': {'href': elements_href}}}
        if layout:
            doc['_links']['layout'] = c.link(pid, 'layout', layout)
        restricted = c.restrictions(pid, refs)
        if restricted:
            doc['restrictedCollectionMap'] = restricted
        self.send_json(200, doc, MIME['search'])

    def package(self, pid, name, data, sub):
        """manifest.xml / manifest.json and the files of an article package. For protected
        articles the manifests need a valid entitlement ticket (x-es-* headers); a manifest served
        that way lets this client fetch the package files for GRANT_TTL seconds."""
        c, state = self.server.content, self.server.state
        grant_key = (self.client_address[0], pid, name)
        if data.get('accessState') == 'protected':
            if sub in ('manifest.xml', 'manifest.json'):
                if not self.ticket_valid(c.product_ids(name)):
                    return self.send_json(403, {'errorCode': 'UNAUTHORIZED', 'message': 'No valid entitlement'})
                with state.lock:
                    state.grants[grant_key] = time.time() + GRANT_TTL
            else:
                with state.lock:
                    granted = state.grants.get(grant_key, 0) > time.time()
                if not granted:
                    return self.send(403, 'no entitlement')
        if sub == 'manifest.xml':
            return self.send(200, c.manifest_xml(data['package']), 'application/xml')
        if sub == 'manifest.json':
            links = [('/publication/%s/symlink/%s' % (pid, s), c.symlink(pid, s)) for s in data.get('sharedResources', [])]
            return self.send_json(200, c.manifest_json(c.files('package', data['package']), links), 'application/json')
        self.send_file(c.path('package', data['package'], sub))

    def ticket_valid(self, product_ids):
        sig, key_id, ticket = (self.headers.get(h) for h in ('x-es-signature', 'x-es-signing-key-id', 'x-es-ticket'))
        if not (sig and ticket) or key_id != KEY_ID:
            return False
        try:
            text = base64.b64decode(ticket).decode()
            fields = json.loads(text)
            return (hmac.compare_digest(sign(text), sig) and fields['expires'] > now_ms()
                    and fields['productId'] in product_ids and fields['productId'] in self.owned(fields['owner']))
        except (ValueError, KeyError, TypeError):
            return False

    def articles_json(self):
        """The development-server article list: the free HTML articles, with the URL of their page."""
        c = self.server.content
        pid = (c.names('publication') or [None])[0]
        restricted = c.restrictions(pid, [('article', n, None) for n in c.names('article')])
        found = []
        for name in c.names('article'):
            data = c.json('article', name + '.json')
            if pid and data.get('accessState', 'free') == 'free' and data.get('package') \
                    and 'urn:%s:Article:%s' % (pid, name) not in restricted \
                    and os.path.isfile(c.path('package', data['package'], 'index.html')):
                doc = c.entity(pid, 'article', name)
                doc['url'] = self.base() + '/eds' + c.href(pid, 'article', name) + '/contents/index.html'
                doc['_links']['contentUrl'] = {'href': doc['url']}
                found.append(doc)
        self.send_json(200, found)

    # -- entitlement -----------------------------------------------------------------------

    def user(self):
        with self.server.state.lock:
            email = self.server.state.tokens.get(self.headers.get('x-es-auth-token'))
        return next((u for u in self.server.content.json('users.json') if u['email'] == email), None) if email else None

    def owner(self):
        user = self.user()
        return user['email'] if user else 'device:' + self.query.get('uuid', '')

    def owned(self, owner):
        """Product ids the owner (a user's email, or "device:" + uuid) may open."""
        c, state = self.server.content, self.server.state
        user = next((u for u in c.json('users.json') if u['email'] == owner), None)
        ids = set(user['entitlements']) if user else set()
        with state.lock:
            bought = set(state.purchases.get(owner, ()))
        offers = {o['id']: o for o in c.json('offers.json') or []}
        for offer_id in bought:
            ids.add(offer_id)
            ids.update(offers.get(offer_id, {}).get('grants', []))
        return ids

    def new_token(self, email):
        token = secrets.token_urlsafe(24)
        with self.server.state.lock:
            self.server.state.tokens[token] = email
        return token

    def check_credentials(self, email, password):
        return any(u['email'] == email and u['password'] == password for u in self.server.content.json('users.json'))

    def entitlement(self, method, parts):
        c, state = self.server.content, self.server.state
        call = parts[0] if len(parts) == 1 else None
        uuid = self.query.get('uuid', '')
        project = c.json('project.json') or {}
        if call == 'SignInWithCredentials' and method == 'POST':
            creds = ET.fromstring(self.body())
            email, password = creds.findtext('emailAddress'), creds.findtext('password')
            if not self.check_credentials(email, password):
                return self.send(401, '<result httpResponseCode="401" errorCode="InvalidCredentials"/>', 'application/xml')
            result = ET.Element('result', httpResponseCode='200')
            ET.SubElement(result, 'authToken').text = self.new_token(email)
            return self.send(200, ET.tostring(result), 'application/xml')
        if call == 'webauth':
            return self.web_sign_in(method)
        if call == 'projectInfo' and method == 'GET':
            info = {k: v for k, v in project.items() if k not in ('metering', 'search', 'forgotPassword', 'createAccount')}
            with state.lock:
                token = state.web.get(uuid)
            info.update(signInUrl=self.base() + '/ent',
                        webAuthenticationBaseUrl=self.base() + '/ent/webauth{?uuid,bundleVersion,bundleId,redirectUrl}',
                        forgotPasswordUrl=self.base() + '/' + project.get('forgotPassword', 'forgot.html'),
                        createAccountUrl=self.base() + '/' + project.get('createAccount', 'register.html'),
                        authToken=token)
            return self.send_json(200, info)
        if call == 'preview':
            return self.preview(method, project.get('metering', {}), uuid)
        if method != 'POST':
            return self.send(404, 'not found')
        body = self.body_json()
        token = self.headers.get('x-es-auth-token')
        if call == 'authenticate':
            with state.lock:
                known = body.get('authToken') in state.tokens
            if not known:
                return self.send_json(401, {'errorCode': 'UNAUTHORIZED', 'message': 'Unknown token'})
            return self.send_json(200, {'authToken': body['authToken']})
        if call == 'refreshToken':
            with state.lock:
                email = state.tokens.pop(token, None)
            if email is None:
                return self.send_json(401, {'errorCode': 'UNAUTHORIZED', 'message': 'Unknown token'})
            return self.send_json(200, {'authToken': self.new_token(email)})
        if call == 'signOut':
            with state.lock:
                state.tokens.pop(token, None)
                state.web.pop(uuid, None)
            return self.send_json(200, {})
        if call == 'entitlements':
            return self.send_json(200, {'entitlements': [self.entitlement_of(p) for p in body.get('productIds', [])]})
        if call == 'offers':
            asked = set(body.get('productIds', []))
            offers = [{k: o[k] for k in ('id', 'label', 'description', 'price') if k in o}
                      for o in c.json('offers.json') or [] if o['id'] in asked or asked & set(o.get('grants', []))]
            return self.send_json(200, {'offers': offers})
        if call == 'receipts':
            return self.receipt(body)
        if call == 'contentVisibility':
            owned = self.owned(self.owner())
            visible = {k: v in owned for k, v in sorted((body.get('restrictedCollectionMap') or {}).items())}
            return self.send_json(200, {'timestamp': now_ms(), 'duration': 3600 * 1000,
                                        'hash': hashlib.sha1(json.dumps(visible).encode()).hexdigest()[:16],
                                        'contentVisibilityMap': visible})
        self.send(404, 'not found')

    def entitlement_of(self, product_id):
        owner, user = self.owner(), self.user()
        if product_id not in self.owned(owner):
            return {'productId': product_id, 'isEntitlement': False, 'expirationDate': now_ms() + TICKET_TTL}
        expires = now_ms() + TICKET_TTL
        ticket = json.dumps({'productId': product_id, 'owner': owner, 'expires': expires})
        return {'productId': product_id, 'isEntitlement': True, 'signature': sign(ticket), 'signingKeyId': KEY_ID,
                'accessTicket': ticket, 'subscriberId': user['subscriberId'] if user else owner,
                'subscriberType': user['subscriberType'] if user else 'purchaser', 'expirationDate': expires}

    def receipt(self, r):
        c, state = self.server.content, self.server.state
        try:
            purchase = json.loads(r['signedData'])
        except (KeyError, ValueError):
            purchase = {}
        valid = purchase.get('productId') == r.get('productId') and purchase.get('orderId') == r.get('orderId') \
            and purchase.get('purchaseToken') == r.get('purchaseToken') \
            and any(o['id'] == r.get('productId') for o in c.json('offers.json') or [])
        if valid and r.get('signature'):
            key_file = c.path('store_key.txt')
            valid = os.path.isfile(key_file) and rsa_verify(open(key_file).read(), r['signedData'], r['signature'])
        elif valid:
            # The billing stand-in signs nothing; its receipts pass only when this server was
            # started with --accept-unsigned-receipts.
            valid = self.server.accept_unsigned and r['orderId'].startswith('standin.') \
                and r['purchaseToken'].startswith('standin.')
        owner = self.owner()
        with state.lock:
            if valid and state.orders.setdefault(r['orderId'], owner) == owner:
                state.purchases.setdefault(owner, set()).add(r['productId'])
                return self.send_json(200, {})
        self.send_json(400, {'errorCode': 'INVALID_PURCHASE', 'message': 'The purchase could not be verified.'})

    def preview(self, method, metering, uuid):
        c, state = self.server.content, self.server.state
        period = metering.get('period', 'month')
        key = (uuid, period_start(period, 0))
        threshold = int(metering.get('threshold', 0))
        with state.lock:
            consumed = state.previews.setdefault(key, [])
            if method == 'POST':
                article = self.body_json().get('articleId', '')
                name = article.split(':')[-1]
                metered = article.startswith('urn:') and (c.json('article', name + '.json') or {}).get('accessState') == 'metered'
                if metering.get('enabled') and metered and article not in consumed and len(consumed) < threshold:
                    consumed.append(article)
            doc = {'enabled': bool(metering.get('enabled')), 'period': period, 'threshold': threshold,
                   'nextPeriodStart': period_start(period, 1), 'remainingPreviews': max(0, threshold - len(consumed)),
                   'consumedPreviews': list(consumed)}
        self.send_json(200, doc)

    def web_sign_in(self, method):
        """A plain sign-in page for projects that sign in through a web view; it ends by
        navigating to the app's redirect URL template."""
        if method == 'GET':
            fields, error = self.query, ''
        else:
            fields = {k: v[0] for k, v in parse_qs(self.body().decode(), keep_blank_values=True).items()}
            redirect = fields.get('redirectUrl', '')
            if 'cancel' in fields:
                return self.send(302, '', headers=[('Location', expand_query(redirect, {'errorCode': 'user_cancelled'}))])
            if self.check_credentials(fields.get('email'), fields.get('password')):
                token = self.new_token(fields['email'])
                with self.server.state.lock:
                    self.server.state.web[fields.get('uuid', '')] = token
                location = expand_query(redirect, {'errorCode': '', 'requestId': secrets.token_hex(8)})
                return self.send(302, '', headers=[('Location', location)])
            error = '<p>Wrong email or password.</p>'
        hidden = ''.join('<input type="hidden" name="%s" value="%s">' % (k, html.escape(fields.get(k, '')))
                         for k in ('uuid', 'redirectUrl'))
        self.send(200, '<!DOCTYPE html><html><body><h1>Sign in</h1>%s<form method="post">%s'
                       '<input name="email" placeholder="Email"><input name="password" type="password" placeholder="Password">'
                       '<button>Sign in</button><button name="cancel" value="1">Cancel</button></form></body></html>'
                  % (error, hidden), 'text/html; charset=utf-8')

    # -- permissions and logging -------------------------------------------------------------

    def permissions(self):
        auth = self.headers.get('Authorization', '')
        token = auth[7:] if auth.startswith('Bearer ') else None
        user = next((u for u in self.server.content.json('users.json') if token and u.get('preflightToken') == token), None)
        if user is None or not self.headers.get('x-dps-api-key'):
            return self.send_json(401, {'message': 'Unknown access token'})
        self.send_json(200, user.get('accounts', []))

    def logging(self, method, parts):
        state = self.server.state
        if method == 'POST' and not parts:
            event = self.body_json()
            with state.lock:
                state.events.append(event)
            return self.send_json(200, {})
        if method == 'GET' and parts == ['events']:
            with state.lock:
                return self.send_json(200, list(state.events))
        self.send(404, 'not found')


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description='Stand-in for the servers of the reader app.')
    parser.add_argument('--port', type=int, default=18080)
    parser.add_argument('--content', default=os.path.join(here, 'content'))
    parser.add_argument('--page-size', type=int, default=2, help='elements per page of a collection')
    parser.add_argument('--accept-unsigned-receipts', action='store_true',
                        help='test stand-in only: accept the billing stand-in\'s unsigned "standin." receipts')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.content = Content(os.path.abspath(args.content), args.page_size)
    server.state = State()
    server.accept_unsigned = args.accept_unsigned_receipts
    print('Stand-in server on http://127.0.0.1:%d (content %s)' % (server.server_address[1], server.content.root), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
