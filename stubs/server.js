// The API server's replacement: a small working stand-in for the Nortarel app's REST API (the `*.php` endpoints of
// Http/BaseApiInterface.java), for running and testing the app on this machine. It is not the maker's server.
// State is kept in memory, seeded from data.json beside it; the files that data names are served from files/.
// Start: `PORT=8080 node stubs/server.js` (listens on 127.0.0.1; TOKEN_TTL=<seconds> sets the access-token lifetime).
// Demo customer: demo@nortarel.test / demo1234. SMS codes are printed here instead of being texted; checkout is billing
// and always answers unpaid. Replies are HTTP 200 with a JSON body whose "code" the app reads (318 = bad session).
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');

const PORT = Number(process.env.PORT) || 8080;
const TOKEN_TTL = Number(process.env.TOKEN_TTL) || 3600; // seconds
const PAGE_SIZE = 20;
const FILES = path.join(__dirname, 'files');

// ---------------------------------------------------------------- state
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
let seq = 5000;
const nextId = () => String(++seq);
const ago = (o) => Date.now() - (o.daysAgo || 0) * 864e5 - (o.hoursAgo || 0) * 36e5;
const withTime = (list) => list.map((o) => ({ id: nextId(), ...o, at: ago(o) })); // ids given in the seed are kept
const face = (o) => ({ image: seed.people[o.name], ...o }); // seed reviews and comments: the picture of their writer
const db = {
  version: seed.version, products: seed.products, movies: seed.movies, banners: seed.banners,
  posts: withTime(seed.posts.map((p) => ({ likedBy: [], authorImage: seed.people[p.author], ...p }))),
  reviews: withTime(seed.reviews.map(face)), comments: withTime(seed.comments.map(face)),
  customers: seed.customers.map((c) => ({ ...c, devices: withTime(c.devices), orders: withTime(c.orders), notifications: withTime(c.notifications) })),
  tokens: new Map(),   // access token -> { custId | guest, exp }
  refresh: new Map(),  // refresh token -> custId
  smsCodes: new Map(), // phone -> { code, email, tries, exp }
  verified: new Set(), // phones whose SMS code was confirmed, until registration or profile update uses them
  uploads: new Map(),  // uploaded file name -> { type, data }
  reports: [], contacts: [],
};

// ---------------------------------------------------------------- helpers
const pad = (n) => String(n).padStart(2, '0');
const day = (t) => { const d = new Date(t); return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`; };
const dateTime = (t) => { const d = new Date(t); return `${day(t)} ${pad(d.getHours())}:${pad(d.getMinutes())}`; };
const money = (n) => Number(n).toFixed(2);
const norm = (s) => String(s == null ? '' : s).trim().toLowerCase();
const text = (s) => String(s == null ? '' : s).trim();
const isEmail = (s) => /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(text(s));
const badPhone = (phone) => !/^\+?\d{8,15}$/.test(phone);
const fileSize = (rel) => {
  try { const n = fs.statSync(path.join(FILES, rel)).size; return n < 1024 ? `${n} B` : `${(n / 1024).toFixed(1)} KB`; } catch (e) { return ''; }
};
const token = () => crypto.randomBytes(20).toString('hex');
const pageOf = (list, page) => {
  const p = Math.max(1, parseInt(page, 10) || 1);
  return { page: p, totalPages: Math.ceil(list.length / PAGE_SIZE), total: list.length, items: list.slice((p - 1) * PAGE_SIZE, p * PAGE_SIZE) };
};
// An error reply. "messages" too: the cart and wishlist callers show that one.
const fail = (code, message, extra) => ({ code, status: 'error', message, messages: message, ...extra });
const DENIED = fail(318, 'Your session has expired, please log in again.');

const customer = (id) => db.customers.find((c) => c.id === String(id));
const byEmail = (email) => db.customers.find((c) => c.email.toLowerCase() === norm(email));
const product = (id) => db.products.find((p) => p.id === String(id));
const post = (id) => db.posts.find((p) => p.id === String(id));
// The customer of a request's access token: JSON body "token", else header "token", else query "token". It must be
// a live customer token, and a custId in the query must name the same customer; otherwise the reply is code 318.
function auth(ctx) {
  const t = db.tokens.get(ctx.body.token || ctx.req.headers.token || ctx.q.token);
  if (!t || !t.custId || t.exp < Date.now() || (ctx.q.custId && ctx.q.custId !== t.custId)) return null;
  return customer(t.custId) || null;
}
const authed = (fn) => (ctx) => { const c = auth(ctx); return c ? fn(c, ctx) : DENIED; };
// Calls that carry no token, only the custId query parameter, and still read code 318 (devices, inbox, phone change).
const known = (fn) => (ctx) => { const c = customer(ctx.q.custId); return c ? fn(c, ctx) : DENIED; };
function newAccess(custId) {
  const access = token();
  for (const [k, t] of db.tokens) if (t.exp < Date.now()) db.tokens.delete(k); // forget expired ones
  db.tokens.set(access, custId ? { custId, exp: Date.now() + TOKEN_TTL * 1000 } : { guest: true, exp: Date.now() + TOKEN_TTL * 1000 });
  return { access_token: access, expires_in: TOKEN_TTL, token_type: 'Bearer' };
}
function issueTokens(c) {
  const refresh = token();
  db.refresh.set(refresh, c.id);
  return { ...newAccess(c.id), refresh_token: refresh };
}
function tagDevice(c, q) {
  if (!q.deviceId) return;
  const d = c.devices.find((x) => x.deviceId === q.deviceId), info = {};
  for (const k of ['deviceModel', 'deviceLocation', 'devicePlatform']) if (q[k] || !d) info[k] = q[k] || '';
  if (d) Object.assign(d, info); else c.devices.push({ id: nextId(), deviceId: q.deviceId, ...info, at: Date.now() });
}
const ownedIds = (c) => new Set(c ? c.orders.flatMap((o) => o.items.map((i) => i.productId)) : []);
const cartCount = (c) => c.cart.reduce((s, i) => s + i.qty, 0);
// "yyyy-MM-dd" (Utility.getFormattedDate), "dd/MM/yyyy", or anything Date.parse reads; null when empty.
function parseDay(s) {
  s = text(s);
  if (!s) return null;
  let m = s.match(/^(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})/);
  if (m) return `${m[1]}-${pad(m[2])}-${pad(m[3])}`;
  m = s.match(/^(\d{1,2})[-/.](\d{1,2})[-/.](\d{4})/);
  if (m) return `${m[3]}-${pad(m[2])}-${pad(m[1])}`;
  return isNaN(Date.parse(s)) ? null : day(Date.parse(s));
}

// ---------------------------------------------------------------- views: the field names the app's callers read
const userView = (c, ctx) => ({
  custid: c.id, fname: c.fname, lname: c.lname, phone: c.phone, email: c.email, sid: c.id, url: ctx.link(''),
  dob: c.dob, gender: c.gender, profileImg: ctx.link(c.profileImg),
});
const rating = (p) => { // "4.5": the callers turn it into rating-bar progress from its first two digits
  const r = db.reviews.filter((x) => x.productId === p.id);
  return (r.length ? r.reduce((s, x) => s + Number(x.rating), 0) / r.length : 0).toFixed(1);
};
function productCard(p, c, ctx) {
  const w = c && c.wishlist.find((x) => x.productId === p.id);
  const ordered = !!c && (c.cart.some((x) => x.productId === p.id) || ownedIds(c).has(p.id));
  return { id: p.id, name: p.name, type: p.type, images: ctx.link(p.images[0]), price: p.price, originalPrice: p.originalPrice,
    rating: rating(p), publisherName: p.publisher, wishlist: String(!!w), wishlist_id: w ? w.id : '', ordered: String(ordered) };
}
function productDetail(p, c, ctx) {
  const reviews = db.reviews.filter((r) => r.productId === p.id).sort((a, b) => b.at - a.at);
  const mine = c && reviews.find((r) => r.custId === c.id);
  const view = { ...productCard(p, c, ctx), images: p.images.map(ctx.link), description: p.description, language: p.language,
    categories: p.categories, totalPages: String(p.totalPages), filesize: p.file ? fileSize(p.file) : '',
    reviews: reviews.map((r) => ({ reviewId: r.id, name: r.name, image: ctx.link(r.image), title: r.title, review: r.review, rating: String(r.rating), date: day(r.at) })),
    canReview: String(!!c && !mine), reviewed: String(!!mine) };
  if (mine) Object.assign(view, { ratedByUser: String(mine.rating), reviewedByUser: mine.review });
  return view;
}
const purchaseView = (p, ctx) => ({ id: p.id, name: p.name, type: p.type, images: ctx.link(p.images[0]), publisherName: p.publisher,
  filesize: p.file ? fileSize(p.file) : '', totalPages: String(p.totalPages), filePath: p.file ? ctx.link(p.file) : '' });
function cartView(c, ctx) {
  const result = c.cart.map((i) => {
    const p = product(i.productId);
    return { itemId: i.itemId, productId: p.id, name: p.name, type: p.type, image: ctx.link(p.images[0]), price: p.price, quantity: String(i.qty) };
  });
  return { code: 200, status: 'success', items: cartCount(c), total: money(result.reduce((s, i) => s + i.price * i.quantity, 0)), result };
}
const address = (c) => ({ firstname: c.fname, lastname: c.lname, email: c.email, telephone: c.phone, ...c.address });
function orderView(o, c, ctx) {
  const items = o.items.map((i) => {
    const p = product(i.productId);
    return { productId: p.id, name: p.name, sku: `NRT-${p.id}`, type: p.type, qty: String(i.qty), price: p.price, image: ctx.link(p.images[0]) };
  });
  const subtotal = items.reduce((s, i) => s + i.price * i.qty, 0);
  return { order_id: o.order_id, order_placed: dateTime(o.at), shipping_status: o.shipping_status, items, subtotal: money(subtotal),
    total_shipping_cost: money(o.shipping), total: money(subtotal + Number(o.shipping)), shipping_address: address(c), billing_address: address(c) };
}
const postView = (p, custId, ctx) => ({
  newsfeedId: p.id, newsfeedTitle: p.title, newsfeedShortDescription: p.text, newsfeedImageUrl: ctx.link(p.image),
  newsfeedPostedByName: p.author, newsfeedPostedByImage: ctx.link(p.authorImage), newsfeedPostDate: dateTime(p.at),
  totalLikes: String(p.likes + p.likedBy.length), totalComments: String(db.comments.filter((x) => x.postId === p.id).length),
  LikeByThisUser: custId && p.likedBy.includes(String(custId)) ? 1 : 0,
});
const commentView = (x, ctx) => ({ commentId: x.id, comment: x.comment, commentedByName: x.name, commentedByImage: ctx.link(x.image), commentDate: dateTime(x.at) });
// ExoPlayerVideoHandler plays filePath with "_<quality>" put before the extension: movies/501.mp4 -> movies/501_480p.mp4.
const movieView = (m, ctx) => ({ id: m.id, name: m.name, images: ctx.link(m.poster), filesize: fileSize(`${m.video}-480p.mp4`), view: String(m.views),
  released: m.released, duration: m.duration, type: 'movie', filePath: ctx.link(`movies/${m.id}.mp4`) });
const deviceView = (d, q) => ({ id: d.id, deviceId: d.deviceId, deviceModel: d.deviceModel, deviceLocation: d.deviceLocation,
  devicePlatform: d.devicePlatform, taggedOn: dateTime(d.at), currentDevice: String(d.deviceId === q.deviceId) });
const notificationView = (n) => ({ id: n.id, name: n.title, desc: n.message, date: dateTime(n.at), seenStatus: n.seen ? '1' : '0' });
const SORTS = { // KeyWord.SearcKeyword: latest, oldest, name_asc, name_desc, price_lowest, price_highest
  latest: (a, b) => b.released.localeCompare(a.released), oldest: (a, b) => a.released.localeCompare(b.released),
  name_asc: (a, b) => a.name.localeCompare(b.name), name_desc: (a, b) => b.name.localeCompare(a.name),
  price_lowest: (a, b) => a.price - b.price, price_highest: (a, b) => b.price - a.price,
};
function productList(ctx, list) {
  const c = ctx.body.custId ? customer(ctx.body.custId) : null;
  const pg = pageOf(list.slice().sort(SORTS[norm(ctx.q.sortBy)] || SORTS.latest), ctx.q.page);
  return { code: 200, status: 'success', page: pg.page, totalPages: pg.totalPages, total: pg.total, result: pg.items.map((p) => productCard(p, c, ctx)) };
}

// ---------------------------------------------------------------- SMS codes (printed, not texted)
function sendCode(phone, email, what) {
  const code = String(crypto.randomInt(0, 1e6)).padStart(6, '0');
  db.smsCodes.set(phone, { code, email, tries: 0, exp: Date.now() + 10 * 60e3 });
  console.log(`[sms] ${what} code for +${phone} (${email}): ${code}`);
  return { code: 201, status: 'success', message: 'A 6-digit verification code has been sent to your phone.' };
}
function checkCode({ body }) {
  const phone = text(body.phone), entry = db.smsCodes.get(phone);
  if (!entry || entry.exp < Date.now()) return fail(410, 'The code has expired, please request a new one.');
  if (entry.code !== text(body.code)) {
    if (++entry.tries >= 5) db.smsCodes.delete(phone); // five wrong tries use the code up
    return fail(400, 'Invalid verification code.');
  }
  db.smsCodes.delete(phone);
  db.verified.add(phone);
  return { code: 201, status: 'success', message: 'Phone number verified.' };
}
const phoneTaken = (phone) => db.customers.some((c) => c.phone === phone);

// ---------------------------------------------------------------- endpoints ("METHOD /path" -> handler(ctx))
const routes = {
  // ---- account
  'POST /login.php'(ctx) {
    const c = byEmail(ctx.body.email);
    if (!c || c.password !== ctx.body.password) return fail(401, 'Invalid email or password.');
    tagDevice(c, ctx.q);
    return { code: 200, status: 'success', result: [{ ...userView(c, ctx), message: `Welcome back, ${c.fname}!`, auth: issueTokens(c) }] };
  },
  'GET /authGuest.php': () => ({ code: 200, status: 'success', result: newAccess(null) }),
  'GET /refreshToken.php'({ req, q }) {
    const c = customer(db.refresh.get(req.headers.refresh_token));
    if (!c || (q.custId && q.custId !== c.id)) return DENIED;
    return { code: 200, status: 'success', result: { ...newAccess(c.id), refresh_token: req.headers.refresh_token } };
  },
  'POST /sendSMS.php'({ body }) {
    const phone = text(body.phone);
    if (badPhone(phone)) return fail(400, 'Invalid phone number.');
    if (byEmail(body.email)) return fail(409, 'An account with this email already exists.');
    if (phoneTaken(phone)) return fail(409, 'This phone number is already registered.');
    return sendCode(phone, body.email, 'registration');
  },
  'POST /verifySMS.php': checkCode,
  'POST /registration.php'(ctx) { // header token: the guest token of authGuest
    const t = db.tokens.get(ctx.req.headers.token), b = ctx.body, phone = text(b.phone);
    if (!t || !t.guest || t.exp < Date.now()) return fail(318, 'Your guest session has expired, please try again.');
    const missing = ['fname', 'lname', 'email', 'phone', 'pass', 'dob'].find((k) => !text(b[k]));
    if (missing) return fail(400, `Field "${missing}" is required.`);
    if (!isEmail(b.email)) return fail(400, 'Invalid email.');
    if (String(b.pass).length < 6 || String(b.pass).length > 12) return fail(400, 'Password length must be 6-12 characters.');
    if (byEmail(b.email)) return fail(409, 'An account with this email already exists.');
    if (!db.verified.delete(phone)) return fail(403, 'Please verify your phone number first.');
    const c = { id: nextId(), fname: text(b.fname), lname: text(b.lname), email: text(b.email), password: String(b.pass), phone, dob: b.dob,
      gender: String(b.sex) === '1' ? 'Male' : 'Female', profileImg: 'avatars/avatar-1.png', address: { street: '', city: '', postcode: '', country_id: '' },
      devices: [], orders: [], cart: [], wishlist: [],
      notifications: [{ id: nextId(), title: 'Welcome', message: `Thanks for joining Nortarel, ${text(b.fname)}!`, at: Date.now(), seen: false }] };
    db.customers.push(c);
    tagDevice(c, ctx.q);
    return { code: 200, status: 'success', message: 'Registration successful, you can log in now.', result: { custid: c.id, email: c.email } };
  },
  'PUT /forgotPassword.php'({ q }) { // the callers read result.message
    const c = byEmail(q.email);
    if (!c) return fail(404, 'No account is registered with this email.', { result: { message: 'No account is registered with this email.' } });
    console.log(`[mail] password reset link for ${c.email}: /reset?key=${token().slice(0, 12)}`);
    return { code: 200, status: 'success', result: { message: `Password reset instructions have been sent to ${c.email}.` } };
  },
  'GET /customMsgAfterLogin.php'({ q }) {
    const c = customer(q.custId);
    if (!c) return { code: 404, status: 'error', msg: 'Welcome to Nortarel!' };
    const unread = c.notifications.filter((n) => !n.seen).length, inCart = cartCount(c);
    return { code: 200, status: 'success', msg: `Welcome back, ${c.fname}! You have ${unread} unread message(s) in your inbox`
      + (inCart ? ` and ${inCart} item(s) waiting in your cart.` : '.') };
  },
  'POST /versionCheckAndroid.php': () => ({ code: 200, status: 'success', result: db.version }),
  'GET /contactUs.php'({ q }) {
    if (!text(q.name) || !text(q.comment)) return fail(400, 'Name and message are required.');
    if (!isEmail(q.email)) return fail(400, 'Please give a valid email address.');
    const ticket = { id: nextId(), name: text(q.name), email: q.email, telephone: q.telephone || '', comment: q.comment, at: Date.now() };
    db.contacts.push(ticket);
    console.log(`[support] ticket #${ticket.id} from ${ticket.email}: ${ticket.comment}`);
    return { code: 200, status: 'success', message: `Thank you, ${ticket.name}. Your message has been received (ticket #${ticket.id}).` };
  },
  'POST /updateCustomerDetails.php': authed((c, ctx) => {
    const b = ctx.body, phone = text(b.phone) || c.phone;
    if (!text(b.fname) || !text(b.lname)) return fail(400, 'First and last name are required.');
    if (phone !== c.phone && !db.verified.delete(phone)) return fail(403, 'Please verify the new phone number first.');
    Object.assign(c, { fname: text(b.fname), lname: text(b.lname), phone, dob: b.dob || c.dob,
      gender: b.sex == null ? c.gender : String(b.sex) === '1' ? 'Male' : 'Female' });
    return { code: 200, status: 'success', message: 'Your profile has been updated.', result: userView(c, ctx) };
  }),
  'POST /changeSendSMS.php': known((c, { body }) => {
    const phone = text(body.phone);
    if (badPhone(phone)) return fail(400, 'Invalid phone number.');
    if (phone === c.phone) return fail(400, 'This is already your phone number.');
    if (phoneTaken(phone)) return fail(409, 'This phone number is already registered.');
    return sendCode(phone, c.email, 'phone change');
  }),
  'POST /changeVerifySMS.php': checkCode,
  'POST /uploadProfileImage.php': authed((c, ctx) => { // multipart, the image in part "profileimg"
    const data = multipartFile(ctx, 'profileimg');
    if (!data || !data.length) return fail(400, 'No image received.');
    const ext = data[0] === 0xff && data[1] === 0xd8 ? 'jpg' : data.slice(1, 4).toString() === 'PNG' ? 'png' : null;
    if (!ext) return fail(415, 'Only JPEG or PNG images can be uploaded.');
    const name = `${c.id}-${nextId()}.${ext}`;
    db.uploads.set(name, { type: ext === 'png' ? 'image/png' : 'image/jpeg', data });
    c.profileImg = `uploads/${name}`;
    return { code: 200, status: 'success', message: 'Profile picture updated.', profileImg: ctx.link(c.profileImg) };
  }),
  'GET /updatePassword.php': authed((c, { q }) => { // token in the query; the caller reads result.message
    const no = (message) => fail(400, message, { result: { message } });
    if (q.oldpass !== c.password) return no('Your old password is incorrect.');
    if (text(q.newpass).length < 6 || text(q.newpass).length > 12) return no('Password length must be 6-12 characters.');
    c.password = q.newpass;
    return { code: 200, status: 'success', result: { message: 'Your password has been changed.' } };
  }),
  'POST /deleteAccount.php': authed((c, ctx) => {
    if (ctx.body.password !== c.password) return fail(400, 'Wrong password, the account was not deleted.');
    db.customers.splice(db.customers.indexOf(c), 1);
    for (const [k, t] of db.tokens) if (t.custId === c.id) db.tokens.delete(k);
    for (const [k, id] of db.refresh) if (id === c.id) db.refresh.delete(k);
    return { code: 200, status: 'success', message: 'Your account has been deleted.' };
  }),
  'GET /deviceTaggedInfo.php': known((c, { q }) => ({ code: 200, status: 'success', result: c.devices.map((d) => deviceView(d, q)) })),
  'POST /deviceTagRemove.php': known((c, { q }) => {
    const i = c.devices.findIndex((d) => d.id === q.itemId);
    if (i < 0) return fail(404, 'Device not found.');
    c.devices.splice(i, 1);
    return { code: 200, status: 'success', message: 'The device has been removed.' };
  }),
  'POST /orderHistory.php': authed((c, ctx) => {
    const b = ctx.body, from = parseDay(b.fromDate), to = parseDay(b.toDate);
    const orders = c.orders.filter((o) => (!b.orderId || o.order_id === String(b.orderId)) && (!from || day(o.at) >= from) && (!to || day(o.at) <= to));
    return { code: 200, status: 'success', result: orders.sort((x, y) => y.at - x.at).map((o) => orderView(o, c, ctx)) };
  }),

  // ---- inbox: getPushNotification answers a bare JSON array, as Inbox and HomeActivity parse it
  'GET /getPushNotification.php'({ q }) {
    const c = customer(q.custId);
    return c ? c.notifications.slice().sort((a, b) => b.at - a.at).map(notificationView) : [];
  },
  'GET /seenPushNotification.php': known((c, { q }) => notification(c, q, (n) => { n.seen = true; return 'Marked as read.'; })),
  'GET /deletePushNotification.php': known((c, { q }) => notification(c, q, (n) => { c.notifications.splice(c.notifications.indexOf(n), 1); return 'Notification deleted.'; })),

  // ---- library
  'POST /purchasedProduct.php': authed((c, ctx) => {
    const owned = db.products.filter((p) => ownedIds(c).has(p.id) && norm(p.name).includes(norm(ctx.q.searchName)));
    if (!owned.length) return { code: 200, status: 'success', message: 'No purchased magazine found.' }; // no "result": "No Result Found"
    return { code: 200, status: 'success', result: owned.map((p) => purchaseView(p, ctx)) };
  }),
  'POST /purchasedProductById.php': authed((c, ctx) => {
    const p = product(ctx.body.purchasedId);
    if (!p || !ownedIds(c).has(p.id)) return fail(404, 'This magazine is not in your library.');
    return { code: 200, status: 'success', result: purchaseView(p, ctx) };
  }),
  'POST /getMovies.php': authed((c, ctx) => ({ code: 200, status: 'success',
    result: db.movies.filter((m) => norm(m.name).includes(norm(ctx.q.searchName))).map((m) => movieView(m, ctx)) })),

  // ---- news feed: 20 posts a page, newest first; comments 20 a page, newest first
  'POST /getNewsfeed.php'(ctx) {
    const pg = pageOf(db.posts.slice().sort((a, b) => b.at - a.at), ctx.q.page);
    return { code: 200, status: 'success', page: pg.page, totalPages: pg.totalPages, result: pg.items.map((p) => postView(p, ctx.q.custId, ctx)) };
  },
  'POST /getNewsfeedById.php'(ctx) {
    const p = post(ctx.body.newsfeedId);
    if (!p) return fail(404, 'Post not found.', { comments: [] });
    const pg = pageOf(db.comments.filter((x) => x.postId === p.id).sort((a, b) => b.at - a.at), ctx.q.page);
    return { code: 200, status: 'success', result: postView(p, null, ctx), page: pg.page, totalPages: pg.totalPages,
      totalComments: pg.total, comments: pg.items.map((x) => commentView(x, ctx)) };
  },
  'POST /addNewsfeedComment.php': authed((c, ctx) => {
    const p = post(ctx.body.newsfeedId), comment = text(ctx.body.comment);
    if (!p) return fail(404, 'Post not found.');
    if (!comment) return fail(400, 'Please write a comment.');
    db.comments.push({ id: nextId(), postId: p.id, custId: c.id, name: `${c.fname} ${c.lname}`, image: c.profileImg, comment, at: Date.now() });
    return { code: 200, status: 'success', message: 'Your comment has been posted.' };
  }),
  'POST /addNewsfeedLike.php': authed((c, ctx) => {
    const p = post(ctx.body.newsfeedId);
    if (!p) return fail(404, 'Post not found.');
    const already = p.likedBy.includes(c.id);
    if (!already) p.likedBy.push(c.id);
    const result = { totalLikes: String(p.likes + p.likedBy.length) };
    return already ? fail(409, 'You already like this post.', { result }) : { code: 200, status: 'success', message: 'Liked.', result };
  }),
  'POST /addNewsfeedReport.php': authed((c, ctx) => {
    const p = post(ctx.body.newsfeedId), reason = text(ctx.body.comment);
    if (!p) return fail(404, 'Post not found.');
    if (!reason) return fail(400, 'Please give a reason for the report.');
    if (db.reports.some((r) => r.postId === p.id && r.custId === c.id)) return fail(409, 'You have already reported this post.');
    db.reports.push({ postId: p.id, custId: c.id, reason, at: Date.now() });
    console.log(`[report] post ${p.id} by customer ${c.id}: ${reason}`);
    return { code: 200, status: 'success', message: 'Thank you. The post has been reported to our moderators.' };
  }),

  // ---- cart and checkout (token in the JSON body); addToCart and deleteItemFromCart answer with the cart
  'POST /getCart.php': authed(cartView),
  'POST /addToCart.php': authed((c, ctx) => {
    const b = ctx.body, p = product(b.variantId), qty = parseInt(b.quantity, 10) || 1;
    if (!p) return fail(404, 'Product not found.');
    if (qty < 1 || qty > 10) return fail(400, 'Quantity must be between 1 and 10.');
    const line = c.cart.find((i) => i.productId === p.id);
    if (p.type === 'downloadable' && ownedIds(c).has(p.id)) return fail(409, 'You already own this magazine.');
    if (p.type === 'downloadable' && line) return fail(409, 'This magazine is already in your cart.');
    if (line) line.qty = Math.min(10, line.qty + qty); else c.cart.push({ itemId: nextId(), productId: p.id, qty });
    if (b.wishlistId) c.wishlist = c.wishlist.filter((w) => w.id !== String(b.wishlistId)); // moved from the wishlist
    return { ...cartView(c, ctx), message: `${p.name} was added to your cart.` };
  }),
  'POST /deleteItemFromCart.php': authed((c, ctx) => {
    const i = c.cart.findIndex((x) => x.itemId === String(ctx.body.itemId));
    if (i < 0) return fail(404, 'Item not found in your cart.');
    c.cart.splice(i, 1);
    return { ...cartView(c, ctx), message: 'Item removed.' };
  }),
  'POST /webCheckout.php': authed((c, ctx) => { // billing is not rebuilt: never paid, no order, the cart is kept
    const { items, total } = cartView(c, ctx);
    if (!items) return fail(400, 'Your cart is empty.');
    return { ...fail(402, `Payment not completed: this test server takes no payments. Your cart (${items} item(s), $${total}) is kept and no order was placed.`),
      status: 'unpaid', paid: false, items, total };
  }),

  // ---- store
  'POST /getAdvBanner.php'(ctx) {
    if (!db.banners.length) return fail(404, 'No banners.');
    return { code: 200, status: 'success', result: db.banners.map((b) => ({ advBannerId: b.id, advBannerTitle: b.title, advBannerImageUrl: ctx.link(b.image) })) };
  },
  'POST /productbyId.php'(ctx) { // no token: the wishlist/review state is the body custId's
    const custId = ctx.body.custId, c = custId ? customer(custId) : null, p = product(ctx.body.proid);
    if (custId && !c) return DENIED;
    return p ? { code: 200, status: 'success', result: productDetail(p, c, ctx) } : fail(404, 'Product not found.');
  },
  'POST /bestSellingProduct.php': (ctx) => productList(ctx, db.products.slice().sort((a, b) => b.sold - a.sold).slice(0, 12)),
  'POST /latestProduct.php': (ctx) => productList(ctx, db.products.slice().sort(SORTS.latest).slice(0, 12)),
  'POST /featuredProducts.php': (ctx) => productList(ctx, db.products.filter((p) => p.featured)),
  'POST /products.php': (ctx) => productList(ctx, db.products),
  'GET /searchProducts.php'(ctx) {
    const { name, cat, sku, pricefrom, priceto } = ctx.q;
    const found = db.products.filter((p) => norm(p.name).includes(norm(name)) && (!cat || p.categories.some((x) => norm(x) === norm(cat)))
      && (!sku || `nrt-${p.id}` === norm(sku)) && (!pricefrom || +p.price >= +pricefrom) && (!priceto || +p.price <= +priceto));
    return { code: 200, status: 'success', total: found.length, result: found.map((p) => productCard(p, null, ctx)) };
  },
  // The wishlist callers toast "status", so it is the human-readable outcome here.
  'POST /addToWishlist.php': authed((c, ctx) => {
    const p = product(ctx.body.proId), w = p && c.wishlist.find((x) => x.productId === p.id);
    if (!p) return { code: 404, status: 'Product not found' };
    if (w) return { code: 409, status: 'Already in your wishlist', wishlist_id: w.id };
    const id = nextId();
    c.wishlist.push({ id, productId: p.id });
    return { code: 200, status: 'Added to wishlist', wishlist_id: id };
  }),
  'POST /deleteWishlist.php': authed((c, ctx) => {
    const before = c.wishlist.length;
    c.wishlist = c.wishlist.filter((w) => w.id !== String(ctx.body.wishlistId));
    return before > c.wishlist.length ? { code: 200, status: 'Removed from wishlist' } : { code: 404, status: 'Not in your wishlist' };
  }),
  'POST /getWishlist.php': authed((c, ctx) => ({ code: 200, status: 'success', result: c.wishlist.map((w) => productCard(product(w.productId), c, ctx)) })),
  'POST /addReviewRating.php': authed((c, ctx) => {
    const b = ctx.body, p = product(b.pro_id), stars = parseInt(b.rating, 10);
    if (!p) return fail(404, 'Product not found.');
    if (!(stars >= 1 && stars <= 5)) return fail(400, 'Rating must be 1 to 5 stars.');
    if (!text(b.title) || !text(b.review)) return fail(400, 'Title and review are required.');
    if (db.reviews.some((r) => r.productId === p.id && r.custId === c.id)) return fail(409, 'You have already reviewed this product.');
    db.reviews.push({ id: nextId(), productId: p.id, custId: c.id, name: `${c.fname} ${c.lname}`, image: c.profileImg,
      title: text(b.title), review: text(b.review), rating: stars, at: Date.now() });
    return { code: 200, status: 'success', message: 'Thank you for your review.' };
  }),
};

function notification(c, q, change) { // the query's "notificaitonId" (sic) names it
  const n = c.notifications.find((x) => x.id === q.notificaitonId);
  return n ? { code: 200, status: 'success', message: change(n) } : fail(404, 'Notification not found.');
}
// The bytes of the multipart part named `field`, or null.
function multipartFile(ctx, field) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(ctx.req.headers['content-type'] || '');
  if (!m) return null;
  const sep = Buffer.from(`--${m[1] || m[2]}`), raw = ctx.raw;
  for (let at = raw.indexOf(sep), next; at >= 0 && (next = raw.indexOf(sep, at + sep.length)) >= 0; at = next) {
    const part = raw.slice(at + sep.length, next), headEnd = part.indexOf('\r\n\r\n');
    if (headEnd >= 0 && part.slice(0, headEnd).toString().includes(`name="${field}"`)) return part.slice(headEnd + 4, part.length - 2);
  }
  return null;
}

// ---------------------------------------------------------------- info pages (InfoActivity's rows: GET /<page>.html)
const PAGES = {
  'adult-content-disclaimer': ['Adult Content Disclaimer', 'Some magazines and movies are meant for adults only. By opening them you confirm that you are of legal age.'],
  'cookies-policy': ['Cookies Policy', 'The app stores only what it needs to keep you signed in: your profile, your session token and your cart.'],
  eula: ['End User Licence Agreement', 'Purchased content is licensed to your account for personal use on your devices. It may not be copied or shared.'],
  'privacy-policy': ['Privacy Policy', 'We keep your name, e-mail, phone, date of birth and tagged devices to run your account, and never sell them.'],
  'terms-conditions': ['Terms and Conditions', 'Prices include taxes. Downloads are stored encrypted on your device and can be opened only in the app.'],
  faq: ['FAQ', 'Where are my magazines? In Library, My Magazines. How do I remove a device? In Profile, Settings, Tagged Devices.'],
};
function servePage(res, name) {
  const [title, body] = PAGES[name];
  const html = `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${title}</title></head><body><h1>${title}</h1><p>${body}</p></body></html>`;
  res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8', 'Content-Length': Buffer.byteLength(html) });
  res.end(html);
}

// ---------------------------------------------------------------- files (GET/HEAD /files/..., with byte ranges)
const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.pdf': 'application/pdf', '.mp4': 'video/mp4' };
function serveFile(req, res, rel) {
  const mv = /^movies\/(\d+)(.*)$/.exec(rel), m = mv && db.movies.find((x) => x.id === mv[1]);
  if (m) { // movies/<id>_<quality>.mp4: one sample clip per quality
    rel = `${m.video}-${(/(240|360|480|720)p/.exec(mv[2]) || ['480p'])[0]}.mp4`; // R.array.quality_array
    if (!/^bytes=[1-9]/.test(req.headers.range || '')) m.views++;
  }
  let { data, type } = (rel.startsWith('uploads/') && db.uploads.get(rel.slice(8))) || {};
  if (!data) {
    const file = path.join(FILES, rel);
    if (!file.startsWith(FILES + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) return send(res, 404, fail(404, 'File not found.'));
    [data, type] = [fs.readFileSync(file), TYPES[path.extname(file)] || 'application/octet-stream'];
  }
  const r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  let start = 0, end = data.length - 1;
  if (r && (r[1] || r[2])) {
    if (r[1]) [start, end] = [Number(r[1]), r[2] ? Math.min(end, Number(r[2])) : end];
    else start = Math.max(0, data.length - Number(r[2]));
    if (start > end) { res.writeHead(416, { 'Content-Range': `bytes */${data.length}` }); return res.end(); }
  }
  const partial = end - start + 1 < data.length;
  res.writeHead(partial ? 206 : 200, { 'Content-Type': type, 'Content-Length': end - start + 1, 'Accept-Ranges': 'bytes',
    ...(partial ? { 'Content-Range': `bytes ${start}-${end}/${data.length}` } : {}) });
  res.end(req.method === 'HEAD' ? undefined : data.slice(start, end + 1));
}

// ---------------------------------------------------------------- server
function send(res, status, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}
http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost'), host = req.headers.host || `127.0.0.1:${PORT}`;
    // link(): the address of a data file, built from the request's Host so that it points back at this server.
    const ctx = { req, q: Object.fromEntries(url.searchParams), raw: Buffer.concat(chunks), body: {},
      link: (rel) => (/^https?:/.test(rel) ? rel : `http://${host}/${rel ? `files/${rel}` : ''}`) };
    try { if (/json/.test(req.headers['content-type'] || '')) ctx.body = JSON.parse(ctx.raw.toString() || '{}') || {}; } catch (e) { /* not JSON */ }
    if (url.pathname.startsWith('/files/') && ['GET', 'HEAD'].includes(req.method)) return serveFile(req, res, decodeURIComponent(url.pathname.slice(7)));
    const page = /^\/([a-z-]+)\.html$/.exec(url.pathname);
    if (page && PAGES.hasOwnProperty(page[1]) && req.method === 'GET') return servePage(res, page[1]);
    const handler = routes[`${req.method} ${url.pathname}`];
    let status = 200, reply;
    try {
      if (handler) reply = handler(ctx);
      else [status, reply] = [404, fail(404, `No ${req.method} ${url.pathname} here.`)];
    } catch (e) {
      console.error(e);
      [status, reply] = [500, fail(500, 'Server error.')];
    }
    console.log(`${req.method} ${url.pathname}${url.search} -> ${status}${reply.code ? ` code ${reply.code}` : ''}`);
    send(res, status, reply);
  });
}).listen(PORT, '127.0.0.1', () => console.log(`Nortarel API stand-in on http://127.0.0.1:${PORT}/ (token lifetime ${TOKEN_TTL} s)`));
