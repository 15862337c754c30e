// Stands in for the app's backend on this machine: the paths of data/remote/AiApi.kt, the auth calls, and health.
// Speech (espeak-ng, pocketsphinx), translation (apertium) and PDF (pdfkit) do real work; see ai.js for the rest.
const http = require('node:http'), fs = require('node:fs'), os = require('node:os'), path = require('node:path');
const { spawn, execSync } = require('node:child_process');
const PDFDocument = require('pdfkit');
const auth = require('./auth'), ai = require('./ai'), { HttpError } = auth;
const PORTS = require('./ports.json');

function run(cmd, args, input) {
  return new Promise((resolve, reject) => {
    const p = spawn(cmd, args), out = [], err = [];
    p.stdout.on('data', (d) => out.push(d)); p.stderr.on('data', (d) => err.push(d));
    p.on('error', reject);
    p.on('close', (code) => code === 0 ? resolve(Buffer.concat(out))
      : reject(new Error(Buffer.concat(err).toString().trim().split('\n').pop() || `${cmd} exited with ${code}`)));
    p.stdin.on('error', () => {}); p.stdin.end(input ?? '');
  });
}
const tmp = (ext) => path.join(os.tmpdir(), `stub-${process.pid}-${Date.now()}-${Math.random().toString(36).slice(2)}.${ext}`);
const lang2 = (l) => String(l || 'en').toLowerCase().split(/[-_]/)[0];

// apertium names its modes with ISO 639-2/3 codes (eng-spa); the app sends two-letter codes.
const ISO3 = { en: 'eng', es: 'spa', fr: 'fra', de: 'deu', it: 'ita', pt: 'por', ca: 'cat', nl: 'nld', gl: 'glg', eo: 'epo', ro: 'ron', sv: 'swe', da: 'dan', no: 'nor', pl: 'pol', ru: 'rus', uk: 'ukr' };
async function translate(text, from, to) {
  [from, to] = [lang2(from), lang2(to)];
  if (from === to || !String(text).trim()) return String(text);
  const modes = (await run('apertium', ['-l'])).toString().split(/\s+/).filter(Boolean);
  const mode = [`${from}-${to}`, `${ISO3[from]}-${ISO3[to]}`].find((m) => modes.includes(m));
  if (!mode) throw new HttpError(422, `No translation pair ${from}→${to} is installed here (installed: ${modes.join(', ')})`);
  const file = tmp('txt'); // apertium's text reader rejects Node's stdin socket, so the text goes in a file
  try { fs.writeFileSync(file, String(text)); return (await run('apertium', ['-u', mode, file])).toString().trim(); }
  finally { fs.rmSync(file, { force: true }); }
}

async function tts(b) {
  const out = tmp('wav');
  try {
    await run('espeak-ng', ['-v', lang2(b.language), '-w', out, '--stdin'], String(b.text || ''));
    return fs.readFileSync(out);
  } catch (e) { throw new HttpError(422, `Speech synthesis failed: ${e.message}`); } finally { fs.rmSync(out, { force: true }); }
}

/** Parses multipart/form-data by hand: { name: { filename, data } }. */
function multipart(buf, type) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(type || '');
  if (!m) throw new HttpError(400, 'Expected a multipart/form-data upload');
  const sep = Buffer.from(`--${m[1] || m[2]}`), parts = {};
  for (let pos = buf.indexOf(sep), next; pos >= 0 && (next = buf.indexOf(sep, pos + sep.length)) >= 0; pos = next) {
    const chunk = buf.subarray(pos + sep.length + 2, next - 2), h = chunk.indexOf('\r\n\r\n');
    const head = chunk.subarray(0, h).toString();
    parts[/name="([^"]*)"/i.exec(head)?.[1]] = { filename: /filename="([^"]*)"/i.exec(head)?.[1], data: chunk.subarray(h + 4) };
  }
  return parts;
}

const HAS_CONTINUOUS = (() => { try { execSync('command -v pocketsphinx_continuous', { stdio: 'ignore' }); return true; } catch { return false; } })();
async function transcribe(buf, type) {
  const parts = multipart(buf, type), lang = parts.language?.data.toString().trim();
  const audio = parts.audio;
  if (!audio?.data.length) throw new HttpError(400, 'No audio file in the upload');
  if (lang && lang2(lang) !== 'en') throw new HttpError(422, `No speech model for "${lang}" here: transcription is English only`);
  const raw = tmp('wav'), wav = tmp('wav');
  try {
    fs.writeFileSync(raw, audio.data);
    await run('sox', [raw, '-r', '16000', '-c', '1', '-b', '16', wav]).catch((e) => { throw new HttpError(400, `Unreadable audio: ${e.message}`); });
    const text = HAS_CONTINUOUS
      ? (await run('pocketsphinx_continuous', ['-infile', wav, '-logfn', '/dev/null'])).toString()
      : (await run('pocketsphinx', ['single', wav])).toString().split('\n').filter(Boolean).map((l) => JSON.parse(l).t).join(' ');
    return { transcription: text.split('\n').map((l) => l.trim()).filter(Boolean).join(' ') };
  } finally { fs.rmSync(raw, { force: true }); fs.rmSync(wav, { force: true }); }
}

const label = (k) => k.replace(/_/g, ' ').replace(/([a-z])([A-Z])/g, '$1 $2').replace(/^./, (c) => c.toUpperCase());
function pdf({ summary = {}, template = '' }) {
  return new Promise((resolve, reject) => {
    const doc = new PDFDocument({ margin: 50 }), chunks = [];
    doc.on('data', (c) => chunks.push(c)); doc.on('end', () => resolve(Buffer.concat(chunks))); doc.on('error', reject);
    doc.font('Helvetica-Bold').fontSize(18).text('Medical Report', { align: 'center' })
      .font('Helvetica').fontSize(9).text(`Template: ${template}`, { align: 'center' }).moveDown();
    for (const [k, v] of Object.entries(summary || {})) {
      if (v != null && String(v).trim()) doc.font('Helvetica-Bold').fontSize(11).text(label(k)).font('Helvetica').text(String(v)).moveDown(0.4);
    }
    doc.end();
  });
}

function haversineKm(a, b) {
  const r = (x) => x * Math.PI / 180, dLat = r(b.lat - a.lat), dLon = r(b.lon - a.lon);
  return 12742 * Math.asin(Math.sqrt(Math.sin(dLat / 2) ** 2 + Math.cos(r(a.lat)) * Math.cos(r(b.lat)) * Math.sin(dLon / 2) ** 2));
}
const limitOf = (q, d) => Math.max(0, parseInt(q.get('limit'), 10) || d);

const routes = {
  ...auth.routes,
  'GET health': () => ({ status: 'ok', service: 'marina' }),
  'POST ai/translate': async (b) => ({ translation: await translate(b.text ?? '', b.fromLang, b.toLang) }),
  'POST ai/tts': async (b) => ({ type: 'audio/wav', body: await tts(b) }),
  'POST ai/transcribe': (b, req, raw) => transcribe(raw, req.headers['content-type']),
  'POST ai/generate-pdf': async (b) => ({ type: 'application/pdf', body: await pdf(b) }),
  'POST ai/email-pdf': async (b, req) => {
    const to = b.summary?.patientEmail || auth.authorize(req)[0], stamp = new Date().toISOString().replace(/[:.]/g, '-');
    auth.outbox(`${to}-report-${stamp}.pdf`, await pdf(b));
    auth.outbox(`${to}-report-${stamp}.txt`, `To: ${to}\nSubject: Medical report\nAttachment: ${to}-report-${stamp}.pdf\n\nThe medical report (template "${b.template}") is attached.\n`);
    return { message: `Report sent to ${to}` };
  },
  'POST ai/interview/chat': (b) => ai.interview(b, translate),
  'POST v2/ai/extract': (b) => ai.extract(b),
  'POST v2/ai/revise-field': (b) => ai.reviseField(b),
  'POST v2/ai/revise-vitals': (b) => ai.reviseVitals(b),
  'GET maritime/search-ports': (b, req, raw, q) => {
    const s = (q.get('q') || '').trim().toLowerCase();
    return { ports: PORTS.filter((p) => s && [p.name, p.alt_name, p.unlocode].some((x) => x?.toLowerCase().includes(s))).slice(0, limitOf(q, 8)) };
  },
  'GET maritime/nearest-port': (b, req, raw, q) => {
    const here = { lat: parseFloat(q.get('lat')), lon: parseFloat(q.get('lon')) };
    if (!Number.isFinite(here.lat) || !Number.isFinite(here.lon)) throw new HttpError(422, 'lat and lon are required numbers');
    return { ports: [...PORTS].sort((a, c) => haversineKm(here, a) - haversineKm(here, c)).slice(0, limitOf(q, 3)) };
  },
};
for (const s of [...Object.keys(ai.SECTIONS), 'vital-signs-score']) routes[`POST ai/report/${s}`] = (b) => ai.score(s, b);

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    const url = new URL(req.url, 'http://x'), key = `${req.method} ${url.pathname.slice(1)}`;
    let status = 200, out;
    try {
      if (!routes[key]) throw new HttpError(404, `No route for ${req.method} ${url.pathname}`);
      if (key !== 'GET health' && !key.includes(' auth/')) auth.authorize(req); // auth routes check their own
      const raw = Buffer.concat(chunks), isJson = /json/.test(req.headers['content-type'] || '');
      let body = {};
      if (isJson && raw.length) try { body = JSON.parse(raw); } catch { throw new HttpError(400, 'Malformed JSON body'); }
      out = await routes[key](body, req, raw, url.searchParams);
    } catch (e) {
      status = e.status || 500; out = { detail: e.message };
      if (!e.status) console.error(e);
    }
    console.log(`${req.method} ${url.pathname} → ${status}`);
    if (Buffer.isBuffer(out?.body)) {
      res.writeHead(status, { 'Content-Type': out.type, 'Content-Length': out.body.length }).end(out.body);
    } else {
      const json = JSON.stringify(out);
      res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(json) }).end(json);
    }
  });
}).listen(Number(process.env.PORT) || 8787, '127.0.0.1', function () {
  console.log(`Server stand-in listening on http://127.0.0.1:${this.address().port}/`);
});
