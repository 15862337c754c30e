// Stands in for the backend's account service: register, e-mail verification, login tokens, profile, deletion.
// Accounts live in data/accounts.json (re-read on every call, so admin.js edits apply at once).
const fs = require('node:fs'), path = require('node:path'), crypto = require('node:crypto');

const DATA = path.join(__dirname, 'data', 'accounts.json');
const OUTBOX = path.join(__dirname, 'outbox');
const PROFILE_KEYS = ['first_name', 'last_name', 'email', 'ship_name', 'call_sign', 'satellite_phone',
  'medicine_chest', 'company', 'cruise_speed_knots', 'language', 'is_active', 'email_verified'];
const EDITABLE = ['first_name', 'last_name', 'ship_name', 'call_sign', 'satellite_phone', 'medicine_chest',
  'cruise_speed_knots', 'company', 'language'];

class HttpError extends Error { constructor(status, detail) { super(detail); this.status = status; } }

const load = () => fs.existsSync(DATA) ? JSON.parse(fs.readFileSync(DATA, 'utf8')) : {};
function save(db) { fs.mkdirSync(path.dirname(DATA), { recursive: true }); fs.writeFileSync(DATA, JSON.stringify(db, null, 2)); }
function outbox(name, body) { fs.mkdirSync(OUTBOX, { recursive: true }); fs.writeFileSync(path.join(OUTBOX, name), body); }

const hash = (pw, salt = crypto.randomBytes(16).toString('hex')) => `${salt}:${crypto.scryptSync(pw, salt, 32).toString('hex')}`;
const checkPw = (pw, stored) => hash(String(pw ?? ''), stored.split(':')[0]) === stored;
const profile = (a) => Object.fromEntries(PROFILE_KEYS.map((k) => [k, a[k] ?? null]));

/** Returns [email, account, db] for the request's bearer token, or throws 401. */
function authorize(req) {
  const token = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
  const db = load();
  const email = token && Object.keys(db).find((e) => db[e].tokens.includes(token));
  if (!email) throw new HttpError(401, 'Not authenticated: the token is missing, wrong or revoked');
  return [email, db[email], db];
}

const routes = {
  'POST auth/register': (b) => {
    const db = load(), email = String(b.email || '').trim().toLowerCase();
    if (!email.includes('@') || !b.password) throw new HttpError(422, 'A valid email and a password are required');
    if (db[email]) throw new HttpError(400, 'An account with this email already exists');
    const code = String(crypto.randomInt(100000, 1000000));
    db[email] = { first_name: b.first_name || '', last_name: b.last_name || '', email, language: 'en',
      is_active: process.env.AUTO_ACTIVATE === '1', email_verified: false,
      password_hash: hash(String(b.password)), verify_code: code, tokens: [] };
    save(db);
    outbox(`${email}-verify.txt`, `To: ${email}\nSubject: Verify your e-mail\n\nYour verification code is ${code}\n`);
    return { message: 'Registration successful. Check your email for the verification code.' };
  },
  'POST auth/verify-email': (b) => {
    const db = load(), token = String(b.token || '').trim();
    const a = token && Object.values(db).find((x) => x.verify_code === token);
    if (!a) throw new HttpError(400, 'Invalid or expired verification code');
    a.email_verified = true; delete a.verify_code; save(db);
    return { message: 'Email verified' };
  },
  'POST auth/login': (b) => {
    const db = load(), a = db[String(b.email || '').trim().toLowerCase()];
    if (!a || !checkPw(b.password, a.password_hash)) throw new HttpError(401, 'Incorrect email or password');
    const token = crypto.randomBytes(24).toString('hex');
    a.tokens.push(token); save(db);
    return { access_token: token, token_type: 'bearer' };
  },
  'GET auth/me': (b, req) => profile(authorize(req)[1]),
  'PATCH auth/me': (b, req) => {
    const [, a, db] = authorize(req);
    for (const k of EDITABLE) if (b[k] !== undefined) a[k] = b[k];
    save(db);
    return profile(a);
  },
  'POST auth/delete-account': (b, req) => {
    const [email, a, db] = authorize(req);
    if (!checkPw(b.password, a.password_hash)) throw new HttpError(403, 'Incorrect password');
    delete db[email]; save(db);
    return { message: 'Account deleted' };
  },
};

module.exports = { routes, authorize, HttpError, load, save, outbox };
