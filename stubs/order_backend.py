#!/usr/bin/env python3
"""Stand-in for the app's two order servers, which can't be had here: the form API under
/orderApiSecure/index.php/api/ and the JSON order platform (/auth, /order, /business, /clover, /square).
Python 3's standard library only; all data is kept in memory.
Usage: python3 stubs/order_backend.py PORT   (0: any free port; the port is printed when it listens)"""
import json, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

USERS = {
    'u1': {'name': 'alice', 'password': 'alice-pass', 'contact': 'Alice Ames', 'phone': '555-0101',
           'cards': ['m-101', 'm-102'], 'square': {'net-1': ['sq-1', 'sq-2'], 'net-2': ['sq-9']},
           'offers': [{'id': 'off-1', 'name': 'Big order', 'locations': ['loc-1', 'loc-2'], 'minSubtotal': 50},
                      {'id': 'off-2', 'name': 'Downtown treat', 'locations': ['loc-1'], 'minSubtotal': 0},
                      {'id': 'off-3', 'name': 'Airport only', 'locations': ['loc-2'], 'minSubtotal': 0}]},
    'u2': {'name': 'bob', 'password': 'bob-pass', 'contact': 'Bob Boyd', 'phone': '555-0202',
           'cards': ['m-201', 'm-202', 'm-203'], 'square': {}, 'offers': []},
}
LOCATIONS = {'loc-1': {'taxRate': 0.08, 'cloverKey': 'pakms-loc-1'}, 'loc-2': {'taxRate': 0.0625}}
PROMO_CODES = {'SAVE5': 5.0, 'TENOFF': 10.0}
PARTNERS = {7: {'name': 'Sample Harbor Bistro', 'locations': sorted(LOCATIONS),
                'avoidTimes': [{'day': 'Sunday', 'from': '14:00', 'to': '16:00'}]}}
ACCESS, REFRESH, ORDERS, DEVICES = {}, {}, {}, {}


def totals(body):
    location = LOCATIONS.get(body.get('locationId'), {'taxRate': 0})
    subtotal = round(sum(float(i['price']) * int(i['quantity']) for i in body.get('lineItems', [])), 2)
    tax = round(subtotal * location['taxRate'], 2)
    return {'subtotal': subtotal, 'tax': tax, 'total': round(subtotal + tax, 2)}


def new_tokens(userid):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    ACCESS[access], REFRESH[refresh] = userid, userid
    return {'accessToken': access, 'refreshToken': refresh}


def user_id(name, password):
    return next((uid for uid, u in USERS.items() if (u['name'], u['password']) == (name, password)), None)


def form_api(call, form):
    user = USERS.get(form.get('userid'))
    if call == 'customAppLoginUser':
        userid = user_id(form.get('name'), form.get('password'))
        if userid:
            return 200, {'msg': 'success', 'userdetail': {'userid': userid, 'name': USERS[userid]['contact']}}
        return 200, {'msg': 'invalid name or password'}
    if call == 'pullUserMethods' and user:
        return 200, {'desc': [{'methodID': m} for m in user['cards']]}
    if call == 'removePaymentMethod':
        for u in USERS.values():
            if form.get('methodID') in u['cards']:
                u['cards'].remove(form['methodID'])
                return 200, {'msg': 'success'}
        return 200, {'msg': 'no such payment method'}
    if call == 'pullUserOrderNameAndNum' and user:
        return 200, {'desc': [{'name': user['contact'], 'phone': user['phone']}]}
    if call == 'registerDevice' and user:
        DEVICES[form['deviceuuid']] = {'userid': form['userid'], 'token': form.get('token')}
        return 200, {'msg': 'success'}
    return 200, {'msg': 'unknown user or call'}


def platform(method, parts, query, body, userid):
    if parts == ['auth', 'login']:
        uid = user_id(body.get('username'), body.get('password'))
        if uid and body.get('partnerId') in PARTNERS:
            return 200, new_tokens(uid)
        return 401, {'message': 'invalid login'}
    if parts == ['auth', 'refresh']:
        uid = REFRESH.pop(body.get('refreshToken'), None)
        return (200, new_tokens(uid)) if uid else (401, {'message': 'unknown refresh token'})
    if parts == ['order', 'totals']:
        return 200, totals(body)
    if parts == ['order', 'totals', 'promo-code']:
        code = str(body.get('promoCode', '')).upper()
        if code not in PROMO_CODES:
            return 400, {'message': 'unknown promo code'}
        result = totals(body)
        result['discount'] = min(PROMO_CODES[code], result['total'])
        result['total'] = round(result['total'] - result['discount'], 2)
        return 200, result
    if parts[:1] == ['business'] and len(parts) == 4 and parts[1] == 'partner' and parts[3] == 'data':
        partner = PARTNERS.get(int(parts[2])) if parts[2].isdigit() else None
        if not partner:
            return 404, {'message': 'unknown partner'}
        data = dict(partner)
        if query.get('pullAvoidTimes') != 'true':
            del data['avoidTimes']
        return 200, {'_data': data}
    if userid is None:
        return 401, {'message': 'a valid Bearer token is needed'}
    user = USERS[userid]
    if parts == ['order', 'user-offer', 'validate']:
        subtotal = totals(body)['subtotal']
        return 200, [{'id': o['id'], 'name': o['name'],
                      'isValid': body.get('locationId') in o['locations'] and subtotal >= o['minSubtotal']}
                     for o in user['offers']]
    if parts == ['order'] and method == 'POST':
        order_id = 'ord-%d' % (len(ORDERS) + 1)
        ORDERS[order_id] = dict(totals(body), userid=userid, paid=False)
        return 200, {'orderId': order_id, 'total': ORDERS[order_id]['total']}
    if len(parts) == 3 and parts[0] == 'order' and parts[2] == 'pay':
        order = ORDERS.get(parts[1])
        if not order or order['userid'] != userid:
            return 404, {'message': 'unknown order'}
        if order['paid'] or round(float(body.get('amount', 0)), 2) != order['total']:
            return 400, {'message': 'the amount does not match the order, or it is paid'}
        order['paid'] = True
        return 200, {'orderId': parts[1], 'status': 'paid', 'amount': order['total']}
    if parts == ['clover', 'api-key']:
        key = LOCATIONS.get(query.get('locationId'), {}).get('cloverKey')
        return 200, {'_data': {'apiAccessToken': key} if key else None}
    if parts == ['square', 'cards']:
        return 200, {'_data': [{'methodID': c} for c in user['square'].get(query.get('networkId'), [])]}
    return 404, {'message': 'not found'}


class Handler(BaseHTTPRequestHandler):
    def handle_call(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
        prefix = '/orderApiSecure/index.php/api/'
        if url.path.startswith(prefix):
            status, reply = form_api(url.path[len(prefix):], {k: v[0] for k, v in parse_qs(raw).items()})
        else:
            auth = self.headers.get('Authorization', '')
            userid = ACCESS.get(auth[7:]) if auth.startswith('Bearer ') else None
            body = json.loads(raw) if raw.strip() else {}
            status, reply = platform(self.command, [p for p in url.path.split('/') if p], query, body, userid)
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = handle_call


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8089), Handler)
    print('listening on 127.0.0.1:%d' % server.server_port, flush=True)
    server.serve_forever()
