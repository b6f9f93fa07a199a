/*
 * Reads a score held as JSON (a "bars" array whose bars hold "events" with pitch, duration, kind,
 * tie and tuplet fields) and turns it into an SVG staff image wrapped in an HTML img tag, plus
 * text views: note names, movable-do solfège and per-bar rhythm counts. parseScore turns tagged
 * source text into the JSONObject that every other public method reads. renderStaff works in
 * passes over one shared list of Note items. Layout sets x, pitch and timing, later passes set
 * stem direction and then stemX, and the beam pass reads that stemX. Both rhythm views go through
 * getBeatLabels, which places each bar's events on a beat grid.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SVG-based music engraver. The SVG is embedded as an
 * <img data:image/svg+xml> data URI. Also builds text forms of a score:
 * note names, solfège and rhythm counts.
 */
public final class MusicScore {

    // ---------------------------------------------------------------------
    // JSONObject helpers
    // ---------------------------------------------------------------------

    public static ArrayList<JSONObject> getEvents(JSONObject score) {
        // Collects the "events" entries of one bar (or any object) in order, skipping entries that
        // are not objects; a missing or non-array "events" gives an empty list.
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray events = score.optJSONArray("events");
        if (events == null) return out;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e != null) out.add(e);
        }
        return out;
    }

    public static ArrayList<JSONObject> getBars(JSONObject score) {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray bars = score.optJSONArray("bars");
        if (bars == null) return out;
        for (int i = 0; i < bars.length(); i++) {
            JSONObject b = bars.optJSONObject(i);
            // Unlike getEvents, a non-object entry becomes an empty bar rather than being dropped,
            // so bar indices stay aligned with the array and the bar still gets its barline and
            // its row of count labels.
            out.add(b != null ? b : new JSONObject());
        }
        return out;
    }

    /**
     * Length in quarter-note beats per duration code; a "d" suffix is the dotted form worth 1.5
     * times the plain value. Values are Double, which getDuration relies on when it casts.
     */
    public static final HashMap DURATION_BEATS = new HashMap();

    static {
        DURATION_BEATS.put("w", 4.0);
        DURATION_BEATS.put("hd", 3.0);
        DURATION_BEATS.put("h", 2.0);
        DURATION_BEATS.put("qd", 1.5);
        DURATION_BEATS.put("q", 1.0);
        DURATION_BEATS.put("8d", 0.75);
        DURATION_BEATS.put("8", 0.5);
        DURATION_BEATS.put("16", 0.25);
    }

    /**
     * A missing duration reads as "q" and an unknown code as 1 beat. A trailing "t" or a truthy
     * tuplet flag switches to triplet time: every trailing "t" is stripped and the core value is
     * scaled by 2/3. For example, "8t" gives 0.5 * 2/3 = 0.333, and "q" with tuplet set gives
     * 0.667. An unknown core falls back to an eighth.
     */
    public static double getDuration(JSONObject event) {
        String dur = getString(event, "duration", "q");
        Double base = (Double) DURATION_BEATS.get(dur);
        double beats = (base != null) ? base.doubleValue() : 1.0;
        if (dur.endsWith("t") || hasFlag(event, "tuplet")) {
            String core = dur;
            while (core.endsWith("t")) {
                core = core.substring(0, core.length() - 1);
            }
            Double coreBeats = (Double) DURATION_BEATS.get(core);
            double cb = (coreBeats != null) ? coreBeats.doubleValue() : 0.5;
            beats = cb * 2.0 / 3.0;
        }
        return beats;
    }

    public static ArrayList<JSONObject> getAllEvents(JSONObject score) {
        // Flattens all bars' events in bar order; bar boundaries are lost, so callers that need
        // them use getBars directly.
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject bar : getBars(score)) {
            out.addAll(getEvents(bar));
        }
        return out;
    }

    public static String getString(JSONObject object, String key, String fallback) {
        // Non-string values come back through toString, so a numeric 4 reads as "4"; an absent key
        // or JSON null returns the fallback.
        Object value = object.opt(key);
        if (value != null && value != JSONObject.NULL) {
            return value.toString();
        }
        return fallback;
    }

    /** Truthiness of a JSON value: false, 0, "", [] and {} count as unset. */
    public static boolean hasFlag(JSONObject object, String key) {
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0.0;
        if (value instanceof String) return !((String) value).isEmpty();
        if (value instanceof JSONArray) return ((JSONArray) value).length() > 0;
        if (value instanceof JSONObject) return ((JSONObject) value).length() > 0;
        // Any other value type counts as set.
        return true;
    }

    // ---------------------------------------------------------------------
    // SVG engraver
    // ---------------------------------------------------------------------

    // semitone offsets of C D E F G A B
    public static final int[] MAJOR_STEPS = {0, 2, 4, 5, 7, 9, 11};

    /**
     * Matches any angle-bracket tag; parseScore deletes these before reading JSON.
     */
    public static final Pattern TAG_PATTERN = Pattern.compile("<[^>]+>");
    /**
     * Letter, optional accidental, then a one-digit octave that may be negative, e.g. "F#4" or
     * "Bb-1". "##" is listed before "#" so a double sharp is matched whole; "n" is an explicit
     * natural.
     */
    public static final Pattern PITCH_PATTERN =
            Pattern.compile("^([A-Ga-g])(##|#|bb|b|n)?(-?\\d)$");
    public static final Pattern TIME_SIG_PATTERN = Pattern.compile("^(\\d+)/(\\d+)$");
    /**
     * Finds the first width attribute; in renderStaff that is the svg element's own, since it
     * precedes every other attribute in the string.
     */
    public static final Pattern WIDTH_PATTERN = Pattern.compile("width=\"(\\d+)\"");

    /**
     * Staff positions count half-spaces up from the bottom line, so position 0 is y 80, 4 (middle
     * line) is y 60 and 8 (top line) is y 40; each step moves 5 units.
     */
    public static double staffY(double staffPosition) {
        return 80.0 - staffPosition * 10.0 / 2.0;
    }

    public static String renderStaff(JSONObject score) {
        final double STAFF_TOP = 40.0;
        final double LINE_SPACING = 10.0;
        final double MIDDLE_LINE_Y = staffY(4);

        // Any clef value starting with "bass", in any case, selects bass; everything else,
        // including a missing clef, is treble.
        String clef = getString(score, "clef", "treble").toLowerCase(Locale.ROOT).startsWith("bass")
                ? "bass" : "treble";
        // diatonic index of the note on the bottom staff line (E4 treble, G2 bass)
        final int BOTTOM_LINE_STEP = clef.equals("bass") ? 18 : 30;
        // Semitone alteration per letter C to B set by the key, read from keyAccidentals keyed by
        // upper-case letter; a missing object or letter means 0.
        int[] keyFifths = new int[7];
        JSONObject keyAccidentals = score.optJSONObject("keyAccidentals");
        if (keyAccidentals != null) {
            final String NOTES = "CDEFGAB";
            for (int i = 0; i < 7; i++) {
                keyFifths[i] = keyAccidentals.optInt(String.valueOf(NOTES.charAt(i)), 0);
            }
        }
        int[] timeSig = getTimeSignature(score);
        int beatUnit = timeSig[1];
        // Length, in quarter beats, of one beaming group: one beat unit, e.g. 4/4 gives 1.0, 2/2
        // gives 2.0 and 3/8 gives 0.5. The compound case below makes 6/8 group three eighths
        // (1.5), while 3/8 keeps 0.5 because the numerator must exceed 3.
        double measureBeats = 4.0 / beatUnit;
        // Compound meters in 8 (6/8, 9/8, 12/8) beam eighth notes in groups
        // of three.
        if (beatUnit == 8 && timeSig[0] % 3 == 0 && timeSig[0] > 3) measureBeats = 1.5;

        // SVG fragments in paint order; later fragments draw over earlier ones, which is why staff
        // lines and the clef are inserted at the front afterwards.
        ArrayList<String> s = new ArrayList<String>();
        final double BAR_START = 4.0;

        // key signature
        double x = BAR_START + 38.0;
        {
            // Sharps are drawn in the order F C G D A E B and flats in B E A D G C F, each at the
            // staff position the clef's table gives for that slot. Only letters whose key
            // alteration has the matching sign get a glyph, and the cursor moves 10 per sharp and
            // 9 per flat.
            final String FLAT_ORDER = "BEADGCF";
            final String SHARP_ORDER = "FCGDAEB";
            final String NOTES = "CDEFGAB";
            for (int i = 0; i < 7; i++) {
                if (keyFifths[NOTES.indexOf(SHARP_ORDER.charAt(i))] > 0) {
                    s.add(sharpSign(x, staffY(clef.equals("bass") ? BASS_SHARP_LINES[i] : TREBLE_SHARP_LINES[i])));
                    x += 10;
                }
            }
            for (int i = 0; i < 7; i++) {
                if (keyFifths[NOTES.indexOf(FLAT_ORDER.charAt(i))] < 0) {
                    s.add(flatSign(x, staffY(clef.equals("bass") ? BASS_FLAT_LINES[i] : TREBLE_FLAT_LINES[i])));
                    x += 9;
                }
            }
        }
        x += 4;
        // The time signature is stacked at one x: numerator baseline at y 58, denominator at y 78,
        // both inside the staff.
        double timeSigX = x + 8;
        s.add("<text x=\"" + formatNumber(timeSigX) + "\" y=\"" + formatNumber(STAFF_TOP + 18) + "\" font-family=\"Georgia,'Times New Roman',serif\" "
                + "font-weight=\"bold\" font-size=\"23\" text-anchor=\"middle\" fill=\"#1A1A1A\">" + timeSig[0] + "</text>");
        s.add("<text x=\"" + formatNumber(timeSigX) + "\" y=\"" + formatNumber(STAFF_TOP + LINE_SPACING * 4 - 2) + "\" font-family=\"Georgia,'Times New Roman',serif\" "
                + "font-weight=\"bold\" font-size=\"23\" text-anchor=\"middle\" fill=\"#1A1A1A\">" + timeSig[1] + "</text>");
        x += 30;

        // lay out notes and barlines
        ArrayList<Note> notes = new ArrayList<Note>();
        ArrayList<JSONObject> bars = getBars(score);
        for (int barIndex = 0; barIndex < bars.size(); barIndex++) {
            // Accidentals stay in force until the bar ends, so each bar restarts from a fresh copy
            // of the key state.
            int[] barFifths = keyFifths.clone();
            JSONObject bar = bars.get(barIndex);
            double beat = 0;
            for (JSONObject event : getEvents(bar)) {
                Note n = new Note();
                n.json = event;
                n.duration = getDuration(event);
                n.startBeat = beat;
                n.barIndex = barIndex;
                n.isRest = "rest".equals(getString(event, "kind", ""));
                if (!n.isRest) {
                    int[] pitch = parsePitch(getString(event, "pitch", ""));
                    // An event whose pitch does not parse is laid out and drawn as a rest.
                    if (pitch == null) {
                        n.isRest = true;
                    } else {
                        // Diatonic index minus the clef's bottom-line index: E4 in treble gives
                        // 4*7+2-30 = 0 (bottom line), C4 gives -2 (first ledger below), G2 in bass
                        // gives 14+4-18 = 0.
                        n.staffPosition = pitch[2] * 7 + pitch[0] - BOTTOM_LINE_STEP;
                        // A sign is shown only when the pitch's alteration differs from the bar's
                        // current state, which is then updated. A second F#4 in the same bar shows
                        // no sharp, and F4 in a key with F sharp gets a natural (alteration 0).
                        if (barFifths[pitch[0]] != pitch[1]) {
                            n.accidental = pitch[1];
                            barFifths[pitch[0]] = pitch[1];
                        }
                        // Leaves 11 extra units before a note with a sign, since the sign is drawn
                        // 20 units left of the notehead centre.
                        x += n.accidental != null ? 11 : 0;
                    }
                }
                n.x = x + 6;
                // Trailing "t"s are stripped, so triplet eighths draw, flag and beam as plain
                // eighths while keeping their shorter duration.
                String baseDuration = getString(event, "duration", "q");
                while (baseDuration.endsWith("t")) {
                    baseDuration = baseDuration.substring(0, baseDuration.length() - 1);
                }
                n.type = baseDuration;
                // Spacing grows slower than duration: a quarter advances 36, a half about 46.3 and
                // an eighth about 29.2.
                x += 16 + 20 * Math.pow(n.duration, 0.6);
                notes.add(n);
                beat += n.duration;
            }
            // Every bar, the last included, ends with a barline item, so a non-empty score's item
            // list always ends in a barline.
            Note barline = new Note();
            barline.isBarline = true;
            barline.x = x;
            notes.add(barline);
            x += 10;
        }

        // beam groups: runs of beamable notes within one bar and beat group
        ArrayList<List<Note>> beamGroups = new ArrayList<List<Note>>();
        ArrayList<Note> current = new ArrayList<Note>();
        for (Note note : notes) {
            // Only stemmed notes shorter than a beat with an eighth, sixteenth or dotted-eighth
            // head can be beamed; a triplet quarter (type "q") is excluded.
            boolean beamable = !note.isBarline && !note.isRest && note.duration < 0.999999
                    && (note.type.equals("8") || note.type.equals("16") || note.type.equals("8d"));
            if (beamable && !current.isEmpty()) {
                Note last = current.get(current.size() - 1);
                // A beamable note joins the run when it is in the same bar and the same beaming
                // group as the previous one. In 4/4, eighths at beats 0, 0.5, 1.0 and 1.5 form two
                // pairs. The 1e-6 nudge keeps three triplet eighths, whose onsets sum to
                // 0.9999..., from spilling into the next group.
                if (last.barIndex == note.barIndex && (int) ((last.startBeat + 1e-6) / measureBeats)
                        == (int) ((note.startBeat + 1e-6) / measureBeats)) {
                    current.add(note);
                    continue;
                }
            }
            // A rest, barline, longer note or group change closes the run; a run of one is not a
            // group, so that note gets its own stem and flag.
            if (current.size() > 1) beamGroups.add(current);
            current = new ArrayList<Note>();
            if (beamable) current.add(note);
        }
        if (current.size() > 1) beamGroups.add(current);

        // Keyed by identity because Note does not override equals; membership here tells the glyph
        // pass to leave a note's stem and flags to the beam pass.
        IdentityHashMap<Note, List<Note>> beamedStems = new IdentityHashMap<Note, List<Note>>();
        for (List<Note> group : beamGroups) for (Note n : group) beamedStems.put(n, group);

        // stem directions
        for (Note n : notes) {
            if (n.isBarline || n.isRest) continue;
            // Notes below the middle line take an up stem, those on or above it a down stem;
            // positioned marks that the direction was decided.
            n.stemUp = n.staffPosition < 4;
            n.positioned = true;
        }
        for (List<Note> group : beamGroups) {
            double avg = 0;
            for (Note n : group) avg += n.staffPosition;
            // A beam group shares one direction chosen from its average position: positions 2 and
            // 7 average 4.5, so the whole group stems down.
            boolean up = avg / group.size() < 4;
            for (Note n : group) n.stemUp = up;
        }

        // The staff ends 6 units past the cursor, which already stepped 10 past the final barline.
        double staffRight = x + 6;

        // staff lines
        for (int i = 0; i < 5; i++) {
            double y = STAFF_TOP + i * LINE_SPACING;
            // Lines at y 40 to 80, 10 apart; inserting at the front puts them beneath every glyph.
            s.add(0, "<line x1=\"4\" y1=\"" + formatNumber(y) + "\" x2=\"" + formatNumber(staffRight) + "\" y2=\"" + formatNumber(y)
                    + "\" stroke=\"#1A1A1A\" stroke-width=\"1\"/>");
        }

        // clef
        int clefInsert = Math.min(5, s.size());
        s.add(clefInsert, clef.equals("bass")
                ? "<path d=\"M9.5 50 C9 42.5 17 39.5 22.5 41.5 C29.5 44 30.5 53.5 26 61 C22 67.5 15 72.5 7.5 76\" fill=\"none\" stroke=\"#1A1A1A\" stroke-width=\"2.6\" stroke-linecap=\"round\"/>"
                + "<circle cx=\"11\" cy=\"49.5\" r=\"3.6\" fill=\"#1A1A1A\"/><circle cx=\"34\" cy=\"45\" r=\"1.8\" fill=\"#1A1A1A\"/>"
                + "<circle cx=\"34\" cy=\"55\" r=\"1.8\" fill=\"#1A1A1A\"/>"
                : "<path d=\"M21.5 73.5 C16 73.5 14.5 66 19.5 63 C25.5 59.5 32.5 64 30.5 71.5 C28.5 79 17 81.5 11.5 75 C6 68 10.5 58.5 18 51 C24 45 29 38.5 28.5 29 C28 21 23.5 18 21.5 22.5 C19 28 18.5 38 20 47 L24.5 92 C25.5 99.5 19.5 103 15 99.5\" fill=\"none\" stroke=\"#1A1A1A\" stroke-width=\"2.4\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
                + "<circle cx=\"16\" cy=\"97\" r=\"3.3\" fill=\"#1A1A1A\"/>");

        // bars and notes
        for (int i = 0; i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.isBarline) {
                // Only the last item, the final barline, gets the heavy closing bar drawn 3 units
                // to its right.
                boolean finalBar = i == notes.size() - 1;
                s.add("<line x1=\"" + formatNumber(n.x) + "\" y1=\"" + formatNumber(STAFF_TOP) + "\" x2=\"" + formatNumber(n.x) + "\" y2=\""
                        + formatNumber(STAFF_TOP + 4 * LINE_SPACING) + "\" stroke=\"#1A1A1A\" stroke-width=\"1.2\"/>");
                if (finalBar) {
                    s.add("<rect x=\"" + formatNumber(n.x + 3) + "\" y=\"" + formatNumber(STAFF_TOP) + "\" width=\"4\" height=\""
                            + formatNumber(4 * LINE_SPACING) + "\" fill=\"#1A1A1A\"/>");
                }
                continue;
            }
            double cx = n.x;
            // Rests ignore staff position: whole and half rests are blocks below y 50 and at y 55,
            // a quarter rest is a zigzag path, and every other type gets the dot-and-stroke glyph.
            if (n.isRest) {
                String type = n.type;
                if (type.equals("w")) s.add("<rect x=\"" + formatNumber(cx - 6) + "\" y=\"" + formatNumber(STAFF_TOP + 10) + "\" width=\"12\" height=\"5\" fill=\"#1A1A1A\"/>");
                else if (type.equals("h") || type.equals("hd")) s.add("<rect x=\"" + formatNumber(cx - 6) + "\" y=\"" + formatNumber(STAFF_TOP + 15) + "\" width=\"12\" height=\"5\" fill=\"#1A1A1A\"/>");
                else if (type.equals("q") || type.equals("qd")) s.add("<path d=\"M" + formatNumber(cx - 3) + " " + formatNumber(STAFF_TOP + 4) + " l6 8 l-5 6 l6 8 c-6 -3 -9 1 -4 6 c-8 -4 -7 -10 0 -9 l-7 -8 l5 -6 z\" fill=\"#1A1A1A\"/>");
                else s.add("<g fill=\"#1A1A1A\" stroke=\"#1A1A1A\"><circle cx=\"" + formatNumber(cx - 3) + "\" cy=\"" + formatNumber(STAFF_TOP + 16) + "\" r=\"2.6\" stroke=\"none\"/>"
                        + "<path d=\"M" + formatNumber(cx - 3) + " " + formatNumber(STAFF_TOP + 16) + " C" + formatNumber(cx) + " " + formatNumber(STAFF_TOP + 19) + " "
                        + formatNumber(cx + 3) + " " + formatNumber(STAFF_TOP + 17) + " " + formatNumber(cx + 4) + " " + formatNumber(STAFF_TOP + 14) + " L"
                        + formatNumber(cx - 1) + " " + formatNumber(STAFF_TOP + 32) + "\" fill=\"none\" stroke-width=\"1.6\"/></g>");
                if (n.type.equals("qd") || n.type.equals("hd") || n.type.equals("8d")) {
                    s.add("<circle cx=\"" + formatNumber(cx + 9) + "\" cy=\"" + formatNumber(STAFF_TOP + 15) + "\" r=\"1.8\" fill=\"#1A1A1A\"/>");
                }
                continue;
            }
            double y = staffY(n.staffPosition);
            // ledger lines (below staff and above staff)
            for (int ledger = -2; ledger > n.staffPosition - 1; ledger -= 2) {
                s.add("<line x1=\"" + formatNumber(cx - 9) + "\" y1=\"" + formatNumber(staffY(ledger)) + "\" x2=\"" + formatNumber(cx + 9) + "\" y2=\""
                        + formatNumber(staffY(ledger)) + "\" stroke=\"#1A1A1A\" stroke-width=\"1.1\"/>");
            }
            for (int ledger = 10; ledger < n.staffPosition + 1; ledger += 2) {
                s.add("<line x1=\"" + formatNumber(cx - 9) + "\" y1=\"" + formatNumber(staffY(ledger)) + "\" x2=\"" + formatNumber(cx + 9) + "\" y2=\""
                        + formatNumber(staffY(ledger)) + "\" stroke=\"#1A1A1A\" stroke-width=\"1.1\"/>");
            }
            if (n.accidental != null) {
                // The sign is clamped to one step, so double sharps and flats draw as single sharp
                // and flat glyphs, while 0 builds a natural from four lines.
                int a = Math.max(-1, Math.min(1, n.accidental));
                String acc = a == 1 ? sharpSign(cx - 20, y)
                        : a == -1 ? flatSign(cx - 20, y)
                        : ("<g stroke=\"#1A1A1A\">" + lineSvg(cx - 20 + 1, y - 10, cx - 20 + 1, y + 5, "1.2")
                        + lineSvg(cx - 20 + 7, y - 5, cx - 20 + 7, y + 10, "1.2")
                        + lineSvg(cx - 20 + 1, y - 1.5, cx - 20 + 7, y - 3.5, "2.4")
                        + lineSvg(cx - 20 + 1, y + 3.5, cx - 20 + 7, y + 1.5, "2.4") + "</g>");
                s.add(acc);
            }
            // Whole, half and dotted-half notes get an open head; all other types are filled.
            if (n.type.equals("w") || n.type.equals("h") || n.type.equals("hd")) {
                s.add("<ellipse cx=\"" + formatNumber(cx) + "\" cy=\"" + formatNumber(y) + "\" rx=\"5.6\" ry=\"3.6\" transform=\"rotate(-20 "
                        + formatNumber(cx) + " " + formatNumber(y) + ")\" fill=\"none\" stroke=\"#1A1A1A\" stroke-width=\"1.8\"/>");
            } else {
                s.add("<ellipse cx=\"" + formatNumber(cx) + "\" cy=\"" + formatNumber(y) + "\" rx=\"5.8\" ry=\"4.1\" transform=\"rotate(-20 "
                        + formatNumber(cx) + " " + formatNumber(y) + ")\" fill=\"#1A1A1A\"/>");
            }
            if (n.type.equals("qd") || n.type.equals("hd") || n.type.equals("8d")) {
                // A dot on a line (even position) moves up half a space into the space above; for
                // the middle line it lands at y 55.
                double dotY = n.staffPosition % 2 == 0 ? y - LINE_SPACING / 2 : y;
                s.add("<circle cx=\"" + formatNumber(cx + 10) + "\" cy=\"" + formatNumber(dotY) + "\" r=\"1.8\" fill=\"#1A1A1A\"/>");
            }
            // Whole notes have no stem. stemX is stored even for beamed notes because the beam
            // pass reads it.
            if (!n.type.equals("w")) {
                boolean up = n.stemUp;
                double stemX = up ? cx + 5.2 : cx - 5.2;
                n.stemX = stemX;
                if (!beamedStems.containsKey(n)) {
                    // An unbeamed stem is 35 long but always reaches the middle line: an up stem
                    // from position -4 (y 100) would end at 65, so it is pulled to 60.
                    double stemEnd = up ? y - 35 : y + 35;
                    if (up && stemEnd > MIDDLE_LINE_Y) stemEnd = MIDDLE_LINE_Y;
                    if (!up && stemEnd < MIDDLE_LINE_Y) stemEnd = MIDDLE_LINE_Y;
                    s.add("<line x1=\"" + formatNumber(stemX) + "\" y1=\"" + formatNumber(y) + "\" x2=\"" + formatNumber(stemX) + "\" y2=\""
                            + formatNumber(stemEnd) + "\" stroke=\"#1A1A1A\" stroke-width=\"1.3\"/>");
                    if (n.type.equals("8") || n.type.equals("16") || n.type.equals("8d")) {
                        int flags = n.type.equals("16") ? 2 : 1;
                        for (int flag = 0; flag < flags; flag++) {
                            // Flags start at the stem end, and a sixteenth's second flag sits 7
                            // units further toward the notehead.
                            double fy = stemEnd + flag * 7 * (up ? 1 : -1);
                            if (up) {
                                s.add("<path d=\"M" + formatNumber(stemX - 0.6) + " " + formatNumber(fy) + " c0 6 10 9 9 18 c-0.5 3 -1.5 5 -2.5 6.5 c1.5 -6 -1 -11 -6.5 -13.5 z\" fill=\"#1A1A1A\"/>");
                            } else {
                                s.add("<path d=\"M" + formatNumber(stemX - 0.6) + " " + formatNumber(fy) + " c0 -6 10 -9 9 -18 c-0.5 -3 -1.5 -5 -2.5 -6.5 c1.5 6 -1 11 -6.5 13.5 z\" fill=\"#1A1A1A\"/>");
                            }
                        }
                    }
                }
            }
        }

        // beams
        for (List<Note> group : beamGroups) {
            // All notes in a group share a direction, so the first note's is used. The beam is
            // flat: 35 beyond the outermost notehead but never short of the middle line. Up notes
            // at y 70 and 60 put it at y 25.
            boolean stemUp = group.get(0).stemUp;
            double staffMin = Double.MAX_VALUE, staffMax = -Double.MAX_VALUE;
            for (Note n : group) {
                staffMin = Math.min(staffMin, staffY(n.staffPosition));
                staffMax = Math.max(staffMax, staffY(n.staffPosition));
            }
            double beamY = stemUp ? Math.min(staffMin - 35, MIDDLE_LINE_Y) : Math.max(staffMax + 35, MIDDLE_LINE_Y);
            for (Note n : group) {
                s.add("<line x1=\"" + formatNumber(n.stemX) + "\" y1=\"" + formatNumber(staffY(n.staffPosition)) + "\" x2=\"" + formatNumber(n.stemX)
                        + "\" y2=\"" + formatNumber(beamY) + "\" stroke=\"#1A1A1A\" stroke-width=\"1.3\"/>");
            }
            double x0 = group.get(0).stemX;
            double x1 = group.get(group.size() - 1).stemX;
            // A down beam's rectangle extends 4.5 above beamY so its outer edge sits at the stem
            // ends.
            double beamTop = stemUp ? beamY : beamY - 4.5;
            s.add("<rect x=\"" + formatNumber(x0 - 0.6) + "\" y=\"" + formatNumber(beamTop) + "\" width=\"" + formatNumber(x1 - x0 + 1.2)
                    + "\" height=\"4.5\" fill=\"#1A1A1A\"/>");
            // A second beam 7 units inward is added only when the group's first note is a
            // sixteenth.
            if (group.get(0).type.equals("16")) {
                double fy = beamTop + (stemUp ? 7 : -7);
                s.add("<rect x=\"" + formatNumber(x0 - 0.6) + "\" y=\"" + formatNumber(fy) + "\" width=\"" + formatNumber(x1 - x0 + 1.2)
                        + "\" height=\"4.5\" fill=\"#1A1A1A\"/>");
            }
        }

        // triplet numbers
        ArrayList<Note> tripletRun = new ArrayList<Note>();
        // A trailing barline sentinel flushes a run of three at the very end of the score.
        ArrayList<Note> noteRun = new ArrayList<Note>(notes);
        Note end = new Note();
        end.isBarline = true;
        noteRun.add(end);
        for (Note n : noteRun) {
            // Only the tuplet flag counts here, not a "t" duration. Three flagged items in a row,
            // rests included, get a "3". The run resets after three or on a barline or unflagged
            // item, so a run of one or two draws nothing.
            boolean triplet = !n.isBarline && hasFlag(n.json, "tuplet");
            if (triplet) {
                tripletRun.add(n);
                if (tripletRun.size() < 3) continue;
            }
            if (tripletRun.size() == 3) {
                ArrayList<Note> items = new ArrayList<Note>();
                for (Note t : tripletRun) if (!t.isRest) items.add(t);
                // The figure follows the first non-rest item's stem; an all-rest run is treated as
                // stems up and placed against the top of the staff.
                boolean stemUp = !items.isEmpty() && items.get(0).positioned ? items.get(0).stemUp : true;
                double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                for (Note t : items) {
                    minY = Math.min(minY, staffY(t.staffPosition));
                    maxY = Math.max(maxY, staffY(t.staffPosition));
                }
                if (items.isEmpty()) {
                    minY = STAFF_TOP;
                    maxY = STAFF_TOP;
                }
                // Above: 43 units over the highest notehead but at least as high as y 34. Below:
                // 53 under the lowest but no higher than y 98.
                double y = stemUp ? Math.min(minY - 35 - 8, STAFF_TOP - 6) : Math.max(maxY + 35 + 18, 98.0);
                double cx = (tripletRun.get(0).x + tripletRun.get(tripletRun.size() - 1).x) / 2 + (stemUp ? 2.6 : -2.6);
                s.add("<text x=\"" + formatNumber(cx) + "\" y=\"" + formatNumber(y) + "\" font-family=\"Georgia,serif\" font-style=\"italic\" "
                        + "font-size=\"14\" text-anchor=\"middle\" fill=\"#1A1A1A\">3</text>");
            }
            if (tripletRun.size() >= 3 || n.isBarline || !triplet) tripletRun = new ArrayList<Note>();
        }

        // ties (slurs)
        ArrayList<Note> tieNotes = new ArrayList<Note>();
        // Ties link each sounding note to the next sounding note, skipping rests and barlines, so
        // a tie crosses into the next bar; the last note's tie flag has no successor and is
        // ignored.
        for (Note n : notes) if (!n.isBarline && !n.isRest) tieNotes.add(n);
        for (int i = 0; i + 1 < tieNotes.size(); i++) {
            Note a = tieNotes.get(i), b = tieNotes.get(i + 1);
            if (!hasFlag(a.json, "tie")) continue;
            double y = staffY(a.staffPosition);
            // The arc sits under the notehead for stem-up notes and bows further down, and sits
            // above it for stem-down notes, running from just right of one head to just left of
            // the next.
            double dir = a.stemUp ? 6 : -6, arc = a.stemUp ? 7 : -7;
            double x0 = a.x + 3, x1 = b.x - 3;
            s.add("<path d=\"M" + formatNumber(x0) + " " + formatNumber(y + dir) + " Q" + formatNumber((x0 + x1) / 2) + " " + formatNumber(y + dir + arc)
                    + " " + formatNumber(x1) + " " + formatNumber(y + dir) + "\" fill=\"none\" stroke=\"#1A1A1A\" stroke-width=\"1.6\"/>");
        }

        // render SVG into a data URI image
        int width = (int) (staffRight + 8);
        // The image height is fixed; only the width follows the laid-out staff.
        int height = 118;
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height
                + "\" viewBox=\"0 0 " + width + " " + height + "\">"
                + "<rect width=\"100%\" height=\"100%\" fill=\"#FFFFFF\"/>" + HtmlUtils.join("", s) + "</svg>";

        Matcher widthMatch = WIDTH_PATTERN.matcher(svg);
        // Reads the svg width back from the string; the img tag shows it at 80 percent, with the
        // fixed height 94 roughly 118 scaled by the same factor.
        int w = widthMatch.find() ? Integer.parseInt(widthMatch.group(1)) : 0;
        String uri = "data:image/svg+xml;base64,"
                + Base64.encodeToString(svg.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        return "<img src=\"" + uri + "\" width=\"" + (int) (w * 0.8) + "\" height=\"94\" alt=\"\">";
    }

    public static String lineSvg(double x1, double y1, double x2, double y2, String width) {
        // Carries no stroke colour; every caller wraps these lines in a group that supplies it.
        return "<line x1=\"" + formatNumber(x1) + "\" y1=\"" + formatNumber(y1) + "\" x2=\"" + formatNumber(x2) + "\" y2=\""
                + formatNumber(y2) + "\" stroke-width=\"" + width + "\"/>";
    }

    public static String sharpSign(double x, double y) {
        // x is the sign's left edge and y its vertical centre: two offset vertical strokes crossed
        // by two thick rising bars.
        return "<g stroke=\"#1A1A1A\" stroke-linecap=\"butt\">" + lineSvg(x + 2, y-9, x + 2, y + 10, "1.2")
                + lineSvg(x + 6, y - 10, x + 6, y + 9, "1.2") + lineSvg(x, y - 2, x + 8, y - 4.5, "2.6")
                + lineSvg(x, y + 4.5, x + 8, y + 2, "2.6") + "</g>";
    }

    public static String flatSign(double x, double y) {
        // A stem from 14 above y to 4 below, with the bowl curve starting at y.
        return "<g fill=\"none\" stroke=\"#1A1A1A\">" + lineSvg(x + 1, y - 14, x + 1, y + 4, "1.3")
                + "<path d=\"M" + formatNumber(x + 1) + " " + formatNumber(y) + " C" + formatNumber(x + 6) + " " + formatNumber(y - 6) + " "
                + formatNumber(x + 9) + " " + formatNumber(y - 1) + " " + formatNumber(x + 1) + " " + formatNumber(y + 4)
                + "\" stroke-width=\"1.9\"/></g>";
    }

    /** Formats to at most one decimal, dropping trailing zeros: 4.0 becomes "4". */
    public static String formatNumber(double v) {
        // Locale.ROOT keeps "." as the separator whatever the device locale, which SVG needs.
        String s = String.format(Locale.ROOT, "%.1f", v);
        if (s.contains(".")) {
            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        // Small negatives round to "-0.0", which the trimming reduces to "-0"; this turns it into
        // "0".
        if (s.equals("-0")) s = "0";
        return s;
    }

    // ---------------------------------------------------------------------
    // Derived displays
    // ---------------------------------------------------------------------

    public static String getNoteNames(JSONObject score) {
        // Takes the raw pitch text of events whose kind is "note" and whose pitch is truthy,
        // without validating it.
        ArrayList<String> names = new ArrayList<String>();
        for (JSONObject e : getAllEvents(score)) {
            String pitch = getString(e, "pitch", "");
            if ("note".equals(getString(e, "kind", "")) && hasFlag(e, "pitch")) {
                // Two-character names such as "B4" have no accidental and stay as they are; "F#4"
                // becomes "F♯4" and "Bb4" "B♭4".
                if (pitch.length() > 2) pitch = pitch.replace("#", "♯").replace("b", "♭");
                names.add(pitch);
            }
        }
        return HtmlUtils.join(" ", names);
    }

    // ---------------------------------------------------------------------
    // Score source -> JSON
    // ---------------------------------------------------------------------

    public static JSONObject parseScore(String source) {
        // Tags are deleted and three entities decoded in a fixed order, so
        // "<p>{&quot;bars&quot;:[]}</p>" yields {"bars":[]}.
        String clean = TAG_PATTERN.matcher(source == null ? "" : source).replaceAll("");
        clean = HtmlTextUtils.trimWhitespace(clean)
                .replace("&quot;", "\"").replace("&amp;", "&").replace("&nbsp;", " ");
        // Null comes back unless the text is a JSON object with a "bars" array; any parse failure
        // also gives null.
        if (!clean.startsWith("{")) return null;
        try {
            JSONObject score = new JSONObject(clean);
            return score.opt("bars") instanceof JSONArray ? score : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns [letter index 0-6 for C to B, alteration -2 to 2, octave]; "Bb3" gives [6, -1, 3]. A
     * null or non-matching string gives null.
     */
    public static int[] parsePitch(String pitch) {
        Matcher m = PITCH_PATTERN.matcher(pitch == null ? "" : pitch);
        if (!m.matches()) return null;
        String acc = m.group(2) != null ? m.group(2) : "";
        int semi = acc.equals("#") ? 1 : acc.equals("##") ? 2 : acc.equals("b") ? -1 : acc.equals("bb") ? -2 : 0;
        return new int[]{"CDEFGAB".indexOf(m.group(1).toUpperCase(Locale.ROOT)), semi, Integer.parseInt(m.group(3))};
    }

    public static int[] getTimeSignature(JSONObject score) {
        // A missing or malformed value such as "C" falls back to 4/4.
        String timeSig = getString(score, "timeSig", "4/4");
        Matcher m = TIME_SIG_PATTERN.matcher(timeSig);
        if (m.matches()) {
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        return new int[]{4, 4};
    }

    /**
     * Indexed by the number of divisions in a counted step (1 to 4); slot 0 of each row is
     * replaced by the beat number and the others name the sub-beats.
     */
    public static final String[][] TUPLET_LABELS = {
            null,
            {""}, {"", "+"}, {"", "trip", "let"}, {"", "e", "+", "a"},
    };

    /**
     * Count labels per bar. Each grid position is [label, state]: "clap"
     * (struck), "hold" (sounding from earlier), "rest", or "silent" (no note).
     */
    public static ArrayList<List<String[]>> getBeatLabels(JSONObject score) {
        int[] timeSig = getTimeSignature(score);
        int beatUnit = timeSig[1];
        double grid;
        int beatsPerBar;
        // x/8 meters count one step per eighth, so 6/8 gives six steps of 0.5 beats. Other meters
        // take one step per beat unit, so 3/4 gives three steps of 1.0 and 2/2 two steps of 2.0;
        // the grid factor cancels in the step count.
        if (beatUnit == 8) {
            // x/8 meters count every eighth note
            grid = 0.5;
            beatsPerBar = timeSig[0];
        } else {
            grid = 4.0 / beatUnit;
            beatsPerBar = (int) Math.round(timeSig[0] * grid / grid);
        }
        ArrayList<List<String[]>> barLabels = new ArrayList<List<String[]>>();
        // a tie carries over into the next bar
        boolean pendingTie = false;
        for (JSONObject bar : getBars(score)) {
            ArrayList<double[]> placed = new ArrayList<double[]>(); // start, end, rest, attack
            double beat = 0;
            for (JSONObject e : getEvents(bar)) {
                double duration = getDuration(e);
                boolean rest = "rest".equals(getString(e, "kind", ""));
                // Each entry is [start, end, rest, attack]; attack is 0 for rests and for a note
                // reached by a tie.
                placed.add(new double[]{beat, beat + duration, rest ? 1 : 0, (rest || pendingTie) ? 0 : 1});
                pendingTie = hasFlag(e, "tie") && !rest;
                beat += duration;
            }
            ArrayList<String[]> labels = new ArrayList<String[]>();
            for (int i = 0; i < beatsPerBar; i++) {
                double step = i * grid;
                // onsets within this step decide its subdivision (1 to 4)
                ArrayList<Double> offsets = new ArrayList<Double>();
                for (double[] p : placed) {
                    // Only onsets inside this step decide how finely it is counted.
                    if (step - 1e-6 <= p[0] && p[0] < step + grid - 1e-6) offsets.add(p[0] - step);
                }
                int divisions = 4;
                // Picks the smallest division count that puts every onset on a sub-beat within
                // 0.02 of a division. Eighths at 0 and 0.5 in a quarter step give 2 ("1 +"),
                // triplet onsets give 3, and a dotted eighth plus sixteenth (0, 0.75) gives 4;
                // onsets that fit none also give 4.
                for (int d = 1; d <= 4; d++) {
                    boolean grid2 = true;
                    for (Double o : offsets) {
                        double k = o / grid * d;
                        if (Math.abs(k - Math.rint(k)) >= 0.02) grid2 = false;
                    }
                    if (grid2) {
                        divisions = d;
                        break;
                    }
                }
                for (int j = 0; j < divisions; j++) {
                    double t = step + j * grid / divisions;
                    String label = j == 0 ? String.valueOf(i + 1) : TUPLET_LABELS[divisions][j];
                    double[] hit = null;
                    for (double[] p : placed) {
                        // The first event sounding at this sub-beat decides its state.
                        if (p[0] - 1e-6 <= t && t < p[1] - 1e-6) {
                            hit = p;
                            break;
                        }
                    }
                    String state;
                    // Nothing sounding means silent, e.g. past the last event of a short bar. An
                    // event starting here is rest, clap or (if tied) hold. A note begun earlier is
                    // a hold, and a rest begun earlier is silent.
                    if (hit == null) {
                        state = "silent";
                    } else if (Math.abs(hit[0] - t) < 1e-6) {
                        state = hit[2] != 0 ? "rest" : (hit[3] != 0 ? "clap" : "hold");
                    } else if (hit[2] != 0) {
                        state = "silent";
                    } else {
                        state = "hold";
                    }
                    labels.add(new String[]{label, state});
                }
            }
            barLabels.add(labels);
        }
        return barLabels;
    }

    /**
     * HTML form of the counts: clapped positions bold, the rest grey, rests
     * and silent positions in parentheses, bars split by a grey "|".
     */
    public static String getRhythmHtml(JSONObject score) {
        final String grey = "color:#9AA0A6";
        ArrayList<String> lines = new ArrayList<String>();
        for (List<String[]> labels : getBeatLabels(score)) {
            ArrayList<String> bars = new ArrayList<String>();
            for (String[] it : labels) {
                String label = it[0];
                // Holds are not marked separately here; they share the grey of rests and silent
                // positions.
                String style = it[1].equals("clap") ? "font-weight:bold" : grey;
                if (it[1].equals("rest") || it[1].equals("silent")) {
                    label = "(" + label + ")";
                }
                bars.add("<span style=\"" + style + "\">" + label + "</span>");
            }
            lines.add(HtmlUtils.join("&nbsp;", bars));
        }
        String bar = "&nbsp;<span style=\"color:#9AA0A6\">|</span>&nbsp;";
        return HtmlUtils.join(bar, lines);
    }

    /** Plain-text form of {@link #getRhythmHtml}, with ~ for held notes. */
    public static String getRhythmText(JSONObject score) {
        ArrayList<String> lines = new ArrayList<String>();
        for (List<String[]> labels : getBeatLabels(score)) {
            ArrayList<String> bars = new ArrayList<String>();
            for (String[] it : labels) {
                // In 4/4 a half note then two quarters gives "1 2~ 3 4"; bars join with " | ".
                String label = it[0];
                if (it[1].equals("rest") || it[1].equals("silent")) {
                    bars.add("(" + label + ")");
                } else if (it[1].equals("hold")) {
                    bars.add(label + "~");
                } else {
                    bars.add(label);
                }
            }
            lines.add(HtmlUtils.join(" ", bars));
        }
        return HtmlUtils.join(" | ", lines);
    }

    /**
     * Staff positions of each key-signature sign, indexed by its slot in the sharp order F C G D A
     * E B or the flat order B E A D G C F; for example the treble F sharp sits at 8, the top line.
     */
    public static final int[] BASS_SHARP_LINES = {6, 3, 7, 4, 1, 5, 2};
    public static final int[] BASS_FLAT_LINES = {2, 5, 1, 4, 0, 3, -1};
    public static final int[] TREBLE_SHARP_LINES = {8, 5, 9, 6, 3, 7, 4};
    public static final int[] TREBLE_FLAT_LINES = {4, 7, 3, 6, 2, 5, 1};

    /**
     * Indexed by semitones above do; raised forms fill the chromatic steps and "te" is the lowered
     * seventh.
     */
    public static final String[] SOLFEGE_SYLLABLES = {
            "do", "di", "re", "ri", "mi", "fa", "fi", "so", "si", "la", "te", "ti"
    };

    /**
     * Mode names that move do three semitones above the tonic, so in A minor A reads as "la" and C
     * as "do".
     */
    public static final String[] MINOR_MODE_NAMES = {
            "minor", "natural_minor", "harmonic_minor", "melodic_minor", "aeolian"
    };

    /**
     * Movable-do solfège for every note; minor modes are read from their
     * relative major (la-based minor).
     */
    public static String getScaleDegrees(JSONObject score) {
        // "4" is appended so the key letter can reuse parsePitch; an unparseable key leaves the
        // tonic at C, and Cb wraps from -1 to 11.
        int[] tonic = parsePitch(getString(score, "key", "C") + "4");
        int tonicPc = 0;
        if (tonic != null) {
            tonicPc = (MAJOR_STEPS[tonic[0]] + tonic[1]) % 12;
            if (tonicPc < 0) tonicPc += 12;
        }
        String mode = getString(score, "mode", "major").toLowerCase(Locale.ROOT);
        for (String minor : MINOR_MODE_NAMES) {
            if (minor.equals(mode)) tonicPc = (tonicPc + 3) % 12;
        }
        ArrayList<String> out = new ArrayList<String>();
        for (JSONObject e : getAllEvents(score)) {
            if (!"note".equals(getString(e, "kind", ""))) continue;
            int[] pitch = parsePitch(getString(e, "pitch", ""));
            if (pitch == null) continue;
            // Pitch class relative to do, wrapped into 0-11: in D major F#4 gives 5+1-2 = 4, "mi".
            // Rests and unparseable pitches are skipped.
            int pc = (MAJOR_STEPS[pitch[0]] + pitch[1] - tonicPc) % 12;
            if (pc < 0) pc += 12;
            out.add(SOLFEGE_SYLLABLES[pc]);
        }
        return HtmlUtils.join(" ", out);
    }

    /** One laid-out item on the staff: a note, a rest or a barline. */
    public static final class Note {
        /**
         * Barline items set only this flag and x; their json and type stay null, which the passes
         * guard by checking isBarline first.
         */
        public boolean isBarline;
        public double x;
        public JSONObject json;
        public double duration;
        public double startBeat;
        public int barIndex;
        public boolean isRest;
        /**
         * Null means no sign is drawn; otherwise the alteration in semitones that the sign shows.
         */
        public Integer accidental;
        /**
         * Half-spaces above the bottom staff line, as used by staffY; negative below the staff.
         */
        public int staffPosition;
        /**
         * Duration code with any triplet "t" removed; it picks head, stem, flags, dots and rest
         * glyph.
         */
        public String type;
        /**
         * Set in the glyph pass and read by the beam pass, so beams must be drawn after noteheads.
         */
        public double stemX;
        public boolean stemUp = true;
        /**
         * True once the stem pass has given a sounding note its direction; the triplet pass checks
         * it before trusting stemUp.
         */
        public boolean positioned = false;
    }

}
