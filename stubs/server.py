#!/usr/bin/env python3
"""Stand-in for the app's backend (do.php, register.php) and its picture host, on this machine only.

Serves http on 127.0.0.1:80 and https on 127.0.0.1:443 (certificate and key files as arguments)
from the hotels and tours in tours.json beside it, whose tour dates are days from today.
Usage: python3 server.py CERT.pem KEY.pem
"""
import datetime
import itertools
import json
import os
import re
import ssl
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'tours.json'), encoding='utf-8') as f:
    DATA = json.load(f)
PAGE = 5
favourites, conversations = {}, {}
lock = threading.Lock()


def tours():
    today = datetime.date.today()
    for hotel in DATA['hotels']:
        for i, (start, nights, traf, board, price, discount, lprice) in enumerate(hotel['tours']):
            begin = today + datetime.timedelta(days=start)
            yield hotel, {'tripcode': '%s%04d' % (hotel['code'], i + 1), 'title': hotel['title'],
                          'destpath': hotel['destpath'], 'img': hotel['img'][0], 'date': begin, 'traf': traf,
                          'board': board, 'tourstartSk': begin.strftime('%d.%m.%Y'),
                          'tourendSk': (begin + datetime.timedelta(days=nights)).strftime('%d.%m.%Y'),
                          'tourdur': nights + 1, 'staydur': nights, 'tfrom': DATA['transport'][traf],
                          'pln0': DATA['board'][board], 'tprice': price, 'tpdiscount': discount,
                          'lprice': lprice, 'updated': price != lprice}


def codes(q, key):
    return [c for c in q.get(key, '').split(';') if c]


def matches(hotel, tour, q, skip=()):
    """An empty filter part restricts nothing; the ones named in skip are left out."""
    for key, value in (('destination', hotel['destination']), ('category', str(hotel['category'])),
                       ('traf', tour['traf']), ('board', tour['board'])):
        if key not in skip and codes(q, key) and value not in codes(q, key):
            return False
    ranges = [c.split('-') for c in codes(q, 'dur')]
    if 'dur' not in skip and ranges and not any(int(a) <= tour['staydur'] <= int(b) for a, b in ranges):
        return False
    low, _, high = q.get('date', '').partition(';')
    if 'date' not in skip and (low and tour['date'] < datetime.date.fromisoformat(low)
                               or high and tour['date'] > datetime.date.fromisoformat(high)):
        return False
    return True


def hotels(q, skip=()):
    found = {}
    for hotel, tour in tours():
        if matches(hotel, tour, q, skip):
            found.setdefault(hotel['code'], (hotel, []))[1].append(tour)
    return list(found.values())


def page(items, q):
    start = int(q.get('page') or 0) * PAGE
    return items[start:start + PAGE]


def hotel_data(hotel, found):
    count, best = len(found), min(t['tpdiscount'] for t in found)
    return {'tripcode': hotel['code'], 'title': hotel['title'], 'destpath': hotel['destpath'],
            'img': hotel['img'][0], 'tourstartSk': min(found, key=lambda t: t['date'])['tourstartSk'],
            'tours_count': '%d %s' % (count, 'termín' if count == 1 else 'termíny' if count < 5 else 'termínov'),
            'tpdiscount': 'zľava až %d %%' % -best if best < 0 else '',
            'tprice': min(t['tprice'] for t in found), 'updated': any(t['updated'] for t in found)}


def hint(q):
    for skip, text in ((('date',), 'v iných termínoch'),
                       (('category', 'traf', 'board', 'dur', 'date'), 'pri voľnejšom výbere v tej istej destinácii')):
        count = len(hotels(q, skip))
        if count:
            return 'Hotely %s: <b>%d</b>.' % (text, count)
    return 'Skúste zvoliť inú destináciu.'


def browse(q):
    found = hotels(q)
    order = {'min_price': lambda h: min(t['tprice'] for t in h[1]),
             'max_discount': lambda h: min(t['tpdiscount'] for t in h[1])}
    found.sort(key=order.get(q.get('sort'), lambda h: min(t['date'] for t in h[1])))
    return {'count': len(found), 'tours': [{'data': hotel_data(*h)} for h in page(found, q)],
            'hint': '' if found else hint(q)}


def detail(q):
    """A hotel's code gives its tours that match the filter; a tour's code all tours of its hotel."""
    code = q.get('tripcode', '')
    for hotel, pairs in itertools.groupby(tours(), lambda pair: pair[0]):
        found = [t for _, t in pairs]
        tour = next((t for t in found if t['tripcode'] == code), {})
        if code == hotel['code']:
            found = [t for t in found if matches(hotel, t, q)]
        if found and (tour or code == hotel['code']):
            data = dict(hotel_data(hotel, found), bodytext=hotel['bodytext'], **tour)
            data['img'] = hotel['img']
            return {'data': data, 'pricelist': [{'data': dict(t, items=[
                {'tpname': 'Dospelá osoba', 'tprice': t['tprice'], 'tpdiscount': t['tpdiscount']},
                {'tpname': 'Dieťa do 12 rokov', 'tprice': t['tprice'] // 2, 'tpdiscount': t['tpdiscount']}])}
                for t in found]}
    return {'data': {}, 'pricelist': []}


def rcms(q):
    favourites[q.get('regId', '')] = wanted = codes(q, 'tripcodes')
    found = [t for h, t in tours() if t['tripcode'] in wanted]
    return {'count': len(found), 'tours': [{'data': t} for t in page(found, q)]}


def message(kind, text):
    now = datetime.datetime.now()
    return {'type': kind, 'message': text, 'fts': now.strftime('%d.%m. %H:%M'),
            'timestamp': now.strftime('%Y-%m-%d %H:%M')}


def chat(q):
    """news and msg: keeps the device's message, if any, and returns its conversation."""
    messages = conversations.setdefault(q.get('regId', ''), [message('1', DATA['welcome'])])
    if q.get('msg'):
        messages.append(message('2', q['msg']))
    return messages


def last_msg(q):
    messages = conversations.get(q.get('regId', ''))
    return messages[-1]['timestamp'] if messages else ''


def unregister(q):
    for known in (favourites, conversations):
        known.pop(q.get('regId', ''), None)
    return 'ok'


def register(q):
    if not q.get('regId'):
        return 'missing regId'
    chat({'regId': q['regId']})  # the device is known by its conversation
    return 'ok'


def picture(path):
    """PATH_WxH.jpg or PATH.jpg (640x480): a PNG of one colour, picked by PATH."""
    name, w, h = re.fullmatch(r'(.*?)(?:_(\d+)x(\d+))?\.jpg', path).groups()
    w, h = min(int(w or 640), 2048), min(int(h or 480), 2048)
    rows = (b'\x00' + zlib.crc32(name.encode()).to_bytes(4, 'big')[:3] * w) * h
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


ACTIONS = {'browse': browse, 'detail': detail, 'rcms': rcms, 'news': chat, 'msg': chat,
           'last-msg': last_msg, 'unregister': unregister}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        action = register if url.path.endswith('/register.php') else ACTIONS.get(q.get('action'))
        if url.path.endswith('.jpg'):
            self.reply(200, picture(url.path), 'application/octet-stream')
        elif action and url.path.endswith(('/do.php', '/register.php')):
            with lock:
                body = action(q)
            if not isinstance(body, str):
                body = json.dumps(body, ensure_ascii=False, default=str)
            self.reply(200, body.encode(), 'text/plain; charset=utf-8')
        else:
            self.reply(404, b'not found', 'text/plain')

    def reply(self, status, body, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    servers = [ThreadingHTTPServer(('127.0.0.1', 80), Handler), ThreadingHTTPServer(('127.0.0.1', 443), Handler)]
    servers[1].socket = context.wrap_socket(servers[1].socket, server_side=True)
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('stand-in backend ready on 127.0.0.1:80 and :443', flush=True)
    servers[0].serve_forever()
