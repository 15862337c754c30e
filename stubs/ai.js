// Stands in for the backend's language-model endpoints (interview, extract, section scores, revise):
// plain rules computed from the request, no model. `translate(text, from, to)` is passed in by server.js.

const STAGES = [
  ['Chief Complaint', 'What is the main problem that brings you here today?'],
  ['Present Illness', 'When did it start, and how has it changed since then?'],
  ['Associated Symptoms', 'Do you have any other symptoms, such as fever, nausea or dizziness?'],
  ['Past Medical History', 'Do you have any past illnesses, operations or long-term conditions?'],
  ['Medications', 'Which medicines are you taking at the moment, and in what doses?'],
  ['Allergies', 'Are you allergic to any medicines, foods or anything else?'],
  ['Vital Signs', 'Please measure and tell me the pulse, blood pressure, temperature, breathing rate and oxygen saturation.'],
  ['Investigations', 'Have any tests been done, such as blood sugar, a urine test or an ECG? What were the results?'],
  ['Physical Exam', 'Please examine the patient and describe what you find, for example tenderness, swelling or wounds.'],
];

// Spoken readings → VitalsValues keys. BP first, so its numbers are not taken by the others.
const F = String.raw`(?:\s*(?:is|was|of|at|now|to|about|:|=))*\s*`;
const VITALS = [
  ['bp', new RegExp(String.raw`\b(?:bp|blood pressure)${F}(\d{2,3})\s*(?:\/|over)\s*(\d{2,3})`, 'i')],
  ['systolic', new RegExp(String.raw`\bsystolic(?: bp| blood pressure)?${F}(\d{2,3})\b`, 'i')],
  ['diastolic', new RegExp(String.raw`\bdiastolic(?: bp| blood pressure)?${F}(\d{2,3})\b`, 'i')],
  ['pulse', new RegExp(String.raw`\b(?:pulse(?: rate)?|heart rate|hr)${F}(\d{2,3})\b(?:\s*(?:bpm|beats per minute))?`, 'i')],
  ['respiratoryRate', new RegExp(String.raw`\b(?:respiratory rate|resp(?:iration)? rate|breathing rate|breaths|rr)${F}(\d{1,2})\b(?:\s*(?:per minute|\/min))?`, 'i')],
  ['spo2', new RegExp(String.raw`\b(?:spo2|sp o2|o2 sat(?:uration)?s?|oxygen saturation|saturation|sats)${F}(\d{2,3})\b\s*(?:%|percent)?`, 'i')],
  ['temperatureCelsius', new RegExp(String.raw`\b(?:temperature|temp)${F}(\d{2}(?:[.,]\d)?)\b\s*(?:degrees|°c?)?`, 'i')],
  ['avpu', new RegExp(String.raw`\bavpu${F}([avpu])\b`, 'i')],
];
const RANGES = { pulse: [50, 120], systolic: [90, 180], diastolic: [50, 110], respiratoryRate: [10, 25], spo2: [92, 100], temperatureCelsius: [35, 39] };
const LABELS = { pulse: 'Pulse (bpm)', systolic: 'Systolic BP', diastolic: 'Diastolic BP', respiratoryRate: 'Resp. Rate',
  spo2: 'O₂ Sat. %', temperatureCelsius: 'Temp °C', avpu: 'AVPU' };
const SUMMARY_VITALS = { pulse: 'circulation_pulse_per_min', systolic: 'circulation_systole', diastolic: 'circulation_diastole',
  respiratoryRate: 'breathing_num_breaths_per_min', spo2: 'breathing_oxygen_saturation',
  temperatureCelsius: 'expose_temperature_measured_mouth', avpu: 'avpu' };

// Transcripts spell numbers out: "one hundred thirty" → 130, "thirty eight point five" → 38.5.
const NUMS = Object.fromEntries(['zero', 'one', 'two', 'three', 'four', 'five', 'six', 'seven', 'eight', 'nine', 'ten', 'eleven',
  'twelve', 'thirteen', 'fourteen', 'fifteen', 'sixteen', 'seventeen', 'eighteen', 'nineteen'].map((w, i) => [w, i])
  .concat(['twenty', 'thirty', 'forty', 'fifty', 'sixty', 'seventy', 'eighty', 'ninety'].map((w, i) => [w, 20 + 10 * i])));
const WORD = `(?:${Object.keys(NUMS).sort((a, b) => b.length - a.length).join('|')}|hundred)`;
const RUN = new RegExp(String.raw`\b${WORD}(?:[\s-]+(?:and[\s-]+)?(?:point[\s-]+)?${WORD})*\b`, 'gi');
function digits(text) {
  return text.replace(RUN, (run) => {
    let n = 0, frac = null;
    for (const w of run.toLowerCase().split(/[\s-]+/)) {
      if (w === 'point') frac = '';
      else if (w === 'hundred') n = (n || 1) * 100;
      else if (w !== 'and' && frac !== null) frac += NUMS[w] % 10;
      else if (w !== 'and') n += NUMS[w];
    }
    return frac ? `${n}.${frac}` : String(n);
  });
}

/** Finds readings in text; returns {values, rest} with the matched words cut out of rest. */
function readVitals(text) {
  const values = {};
  let rest = digits(String(text || ''));
  for (const [key, re] of VITALS) {
    const m = re.exec(rest);
    if (!m) continue;
    if (key === 'bp') { values.systolic = m[1]; values.diastolic = m[2]; } else values[key] = m[1].replace(',', '.').toUpperCase();
    rest = rest.replace(m[0], ' ');
  }
  return { values, rest };
}

// Sentence topics for extract, tested in this order against the question asked before and the sentence.
const TOPICS = [
  ['allergies', /allerg/i],
  ['currentMedications', /\b(taking|takes?|medications?|medicines?|tablets?|pills?|mg|dose|inhaler|paracetamol|ibuprofen|aspirin)\b/i],
  ['pastHistory', /\b(history|diagnosed|operations?|surgery|asthma|diabetes|hypertension|previous|years ago|illnesses)\b/i],
  ['investigations', /\b(tests?|ecg|glucose|blood sugar|urine|dipstick|x-?ray|results?)\b/i],
  ['exam', /\b(examin\w*|on exam|tender\w*|swelling|swollen|wounds?|bruis\w*|rash|pupils?)\b/i],
  ['associatedSymptoms', /\b(also|nausea|vomit\w*|fever|dizz\w*|headache|sweat\w*|short of breath|cough\w*|diarrh\w*|symptoms)\b/i],
];
const sentences = (t) => (String(t || '').match(/(?:\d\.\d|[^.!?\n])+[.!?]?/g) || []).map((s) => s.trim()).filter(Boolean);

function extract(b) {
  const s = {}, add = (k, v) => { s[k] = s[k] ? `${s[k]} ${v}` : v; };
  let asked = '';
  for (const m of b.conversation || []) {
    if (m.role !== 'user') { asked = m.content || ''; continue; }
    for (const sent of sentences(m.content)) {
      const { values, rest } = readVitals(sent);
      for (const [k, v] of Object.entries(values)) s[SUMMARY_VITALS[k]] = v;
      if (Object.keys(values).length && !/[a-z]{4,}/i.test(rest.replace(/\b(and|the|is|was|his|her)\b/gi, ''))) continue;
      const name = /\b[Mm]y name is ([A-Z][\w'-]+)(?:\s+([A-Z][\w'-]+))?/.exec(sent);
      if (name) { s.patientFirstName = name[1]; if (name[2]) s.patientLastName = name[2]; }
      const g = /\b(male|female|man|woman)\b/i.exec(sent);
      if (g && !s.gender) s.gender = /^(fe|wo)/i.test(g[1]) ? 'Female' : 'Male';
      if (name || /\byears? old\b/i.test(sent)) continue; // who the patient is, not what is wrong
      if (!s.chiefComplaint) s.chiefComplaint = s.chiefSymptom = sent.replace(/[.!?]$/, ''); // the report shows chiefSymptom
      const topic = TOPICS.find(([, re]) => re.test(`${asked} ${sent}`));
      add(topic ? topic[0] : 'problemDescription', sent);
    }
  }
  const p = b.userProfile || {};
  Object.assign(s, Object.fromEntries(Object.entries({ shipName: p.shipName, shipCallSign: p.callSign,
    shipSatellitePhone: p.satellitePhone, patientCompany: p.company, patientEmail: p.email }).filter(([, v]) => v)));
  if (b.mewsScore != null) s.mewsScore = String(b.mewsScore);
  return { summary: s };
}

async function interview(b, translate) {
  const st = b.state || {}, answers = { ...(st.answers || {}) };
  let stage = b.state ? Number(st.stage) || 1 : 0, lead = '';
  if (stage > 0 && !st.done) {
    if (b.message) answers[stage] = b.message;
    lead = b.message ? `Thank you, ${STAGES[stage - 1][0].toLowerCase()} noted. ` : `${STAGES[stage - 1][0]} skipped. `;
  }
  stage += 1;
  const done = !!st.done || stage > STAGES.length;
  if (done) stage = STAGES.length;
  const text = done ? `${lead}The interview is complete. The report can now be prepared.` : lead + STAGES[stage - 1][1];
  const lang = b.medicalOfficerLanguage || 'en';
  const reply = await translate(text, 'en', lang).catch(() => text);
  const report = done ? STAGES.map(([label], i) => `${label}: ${answers[i + 1] || '(not answered)'}`).join('\n') : undefined;
  return { state: { stage, answers, done }, reply, done, report };
}

// Section scores: [request key, [what a complete entry names, regex]...]
const SECTIONS = {
  'problem-score': ['problemDescription', [['when it started', /\b(since|started|began|ago|yesterday|today|hours?|days?|weeks?|morning|night)\b/i],
    ['where it is', /\b(chest|head|abdomen|stomach|belly|back|legs?|arms?|left|right|throat|eyes?|ears?|neck)\b/i],
    ['how severe it is', /\b(severe|mild|moderate|\d+\s*(?:\/|out of)\s*10|worse|better)\b/i],
    ['what it feels like', /\b(sharp|dull|burning|throbbing|constant|comes and goes|cramp\w*|stabbing|pressure)\b/i]]],
  'associated-symptoms-score': ['associatedSymptoms', [['the accompanying symptoms', /\b(fever|nausea|vomit\w*|dizz\w*|sweat\w*|breath\w*|cough\w*|diarrh\w*|headache)\b/i],
    ['relevant negatives (symptoms the patient does not have)', /\b(no|denies|without|not)\b/i]]],
  'past-medical-history-score': ['pastMedicalHistory', [['previous illnesses or operations (or "none")', /\b(diabetes|asthma|hypertension|heart|epilep\w*|surgery|operation|none|no)\b/i],
    ['when they happened', /\b(\d{4}|years?|ago|childhood)\b/i]]],
  'allergy-score': ['allergies', [['the allergen (or "no known allergies")', /\b(allerg\w*|penicillin|nuts?|none|no known|nkda)\b/i],
    ['the reaction it causes', /\b(rash|swelling|anaphyla\w*|reaction|itch\w*|hives|no|none|nkda)\b/i]]],
  'medication-score': ['medications', [['the dose', /\d+\s*(mg|g|ml|mcg|micrograms?|units?|puffs?)\b|\bnone\b/i],
    ['how often it is taken', /\b(daily|twice|once|times|morning|night|every|as needed|prn|none)\b/i]]],
  'investigation-score': ['documentation', [['which tests were done', /\b(ecg|glucose|sugar|urine|dipstick|x-?ray|tests?|saturation)\b/i],
    ['their results (values)', /\d/], ['how each result reads (normal or abnormal)', /\b(normal|abnormal|positive|negative|raised|low|high)\b/i]]],
  'physical-examination-score': ['documentation', [['the general appearance', /\b(appear\w*|looks?|pale|sweaty|skin|conscious|distress)\b/i],
    ['findings on touch', /\b(tender\w*|palpat\w*|swelling|soft|guard\w*|warm)\b/i],
    ['where the findings are', /\b(left|right|upper|lower|side|quadrant|front|back)\b/i]]],
};
const VITAL_NAMES = { temperatureCelsius: 'temperature', respiratoryRate: 'respiratory rate', pulse: 'pulse',
  systolic: 'systolic blood pressure', spo2: 'oxygen saturation', avpu: 'AVPU' };

function score(section, b) {
  if (section === 'vital-signs-score') {
    const names = Object.keys(VITAL_NAMES), missing = names.filter((k) => !String(b[k] || '').trim());
    if (missing.length === names.length) return { scorable: false };
    return { scorable: true, score: Math.round(100 * (1 - missing.length / names.length)),
      suggestion: missing.length ? `Add the ${missing.map((k) => VITAL_NAMES[k]).join(', ')}.` : null };
  }
  const [key, expects] = SECTIONS[section], text = String(b[key] || '').trim();
  if (!text) return { scorable: false };
  const missing = expects.filter(([, re]) => !re.test(text)).map(([what]) => what);
  const words = text.split(/\s+/).length;
  const value = Math.round(100 * (0.3 * Math.min(1, words / 20) + 0.7 * (1 - missing.length / expects.length)));
  return { scorable: true, score: value, suggestion: missing.length ? `Add ${missing.join('; ')}.` : null };
}

function reviseField(b) {
  const cur = String(b.currentText || ''), ins = String(b.instruction || '').trim().replace(/[.!]+$/, '');
  const esc = (x) => x.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
  let m, out = cur;
  if ((m = /^(?:please\s+)?(?:replace|change)\s+(.+?)\s+(?:with|to|by)\s+(.+)$/i.exec(ins))) out = cur.replace(new RegExp(esc(m[1]), 'gi'), m[2]);
  else if ((m = /^(?:please\s+)?add\s+(.+)$/i.exec(ins))) {
    const add = m[1][0].toUpperCase() + m[1].slice(1) + '.';
    out = cur.trim() ? `${cur.trim().replace(/([^.!?])$/, '$1.')} ${add}` : add;
  } else if ((m = /^(?:please\s+)?(?:remove|delete)\s+(.+)$/i.exec(ins))) {
    out = cur.replace(new RegExp(`\\s*${esc(m[1])}`, 'gi'), '').replace(/\s+([,.])/g, '$1').replace(/,([,.])/g, '$1').replace(/^[\s,.]+/, '').trim()
      .replace(/^./, (c) => c.toUpperCase());
  }
  return { revisedText: out, changed: out !== cur, chiefComplaint: b.chiefComplaint ?? null };
}

function reviseVitals(b) {
  const cur = b.current || {}, { values, rest } = readVitals(b.instruction);
  const changed = Object.keys(values).filter((k) => values[k] !== cur[k]);
  const warnings = changed.filter((k) => RANGES[k] && (values[k] < RANGES[k][0] || values[k] > RANGES[k][1]))
    .map((k) => `${LABELS[k]} ${values[k]} is outside the usual range ${RANGES[k][0]}–${RANGES[k][1]}; please re-check.`);
  const unmapped = rest.replace(/\b(and|set|change|the|please|update)\b/gi, ' ').replace(/[\s,.;]+/g, ' ').trim();
  return { values: { ...cur, ...values }, changed, unmapped: unmapped || null, warnings };
}

module.exports = { extract, interview, score, SECTIONS, reviseField, reviseVitals };
