// Stands in for the backend's admin console: `node stubs/admin.js activate EMAIL` or `node stubs/admin.js revoke EMAIL`.
const { load, save } = require('./auth');
const [cmd, email = ''] = process.argv.slice(2), db = load(), a = db[email.trim().toLowerCase()];
if (!a || !['activate', 'revoke'].includes(cmd)) {
  console.error(['activate', 'revoke'].includes(cmd) ? `no account for "${email}"` : 'usage: node stubs/admin.js activate|revoke EMAIL');
  process.exit(1);
}
if (cmd === 'activate') a.is_active = true; else a.tokens = [];
save(db);
console.log(cmd === 'activate' ? `${a.email} is active` : `${a.email}: all tokens revoked`);
