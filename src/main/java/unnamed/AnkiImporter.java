/*
 * Converts a zipped flashcard package into items, relations, tags and learning rows of a
 * SqliteItemStore. runImport copies the source into a cache directory, extracts the newest
 * readable collection database and opens it through ZstdCollectionReader. It then walks the notes
 * several times: to group notes by deck and cluster the tags of large decks, to gather field
 * statistics for note types without a back field, to count tags, and finally to build one card per
 * note under its deck path, tag groups and numbered buckets. Learning state is written during that
 * last pass, and the review log afterwards through the card-to-target map that pass fills. The
 * caches and counters in the fields are shared by all passes and helpers and are never reset, and
 * close releases bitmaps, the collection and the cache directory.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports an Anki package (.apkg): image occlusion and melody notes (JSON
 * score in a MelodyJson field) are drawn as images and staff notation, cloze
 * notes become single cards, and other notes become one card each. Deck
 * hierarchies, tags, learning state and the review log are carried over.
 */
public final class AnkiImporter implements Importer
{
	/**
	 * Caller-supplied options: rootDeckName is passed to getOrCreateItemTemplate and its id
	 * becomes the type of every deck, outline and bucket item, groupNameFormat is a format string
	 * that receives the dotted bucket number and a title, and language selects a table of
	 * localizedStrings.
	 */
	public static final class ImportSettings
	{
		public String rootDeckName;
		public String groupNameFormat;
		public String language;
	}

	public final Context context;
	public final ImportSource source;
	public final ImportSettings settings;

	/**
	 * Assigned at the start of runImport; every insert made by the helper methods goes through it,
	 * so they must not be called before runImport.
	 */
	public SqliteItemStore database;
	public File cacheDir;
	/**
	 * Set as soon as the reader is created and replaced by null when no entry of the package is
	 * readable, so close can release a half-opened database and zip file.
	 */
	public ZstdCollectionReader collection;
	/**
	 * Inlines images as data URIs and holds the bitmap and data-URI caches that close frees; its
	 * counters feed the final media message.
	 */
	public ImageDataUriInliner mediaCache;

	/**
	 * Name of the root deck item, compared case-insensitively with the first part of each note's
	 * deck path.
	 */
	public String deckName;
	public long rootDeckId;
	/**
	 * Item created for deckName; deck paths without further parts attach their notes' decks
	 * directly below it.
	 */
	public long mainDeckId;
	/**
	 * User id under which LearnProgress and ReviewLog rows are written, looked up or created in
	 * runImport.
	 */
	public long defaultUserId;

	/**
	 * Despite its name, this is the cache of getTagId, keyed by the trimmed lowercase tag name.
	 */
	public final HashMap<String, Long> deckIdByName = new HashMap<>();
	/**
	 * Maps a lowercase "::"-joined deck path below the root, such as "cells::dna", to the deck
	 * item created for it, so each path level is created once.
	 */
	public final HashMap<String, Long> deckIdByPath = new HashMap<>();
	/**
	 * Maps "lowercase summary|tag id" to the shared item made for a field text of a field-parts
	 * note, so equal texts in the same field reuse one item.
	 */
	public final HashMap<String, Long> fieldCache = new HashMap<>();
	/**
	 * Shared by createLargeDeckGroup (keys start with the group key, which starts with a deck id)
	 * and createOutlineNodes (keys start with "outline|"), so the two kinds of keys never collide.
	 */
	public final HashMap<String, Long> outlineIdCache = new HashMap<>();
	/**
	 * Holds only the #nolearn tag id after runImport starts; it is attached to the root, deck,
	 * outline and bucket items, not to cards.
	 */
	public final ArrayList<Long> tagIds = new ArrayList<>();
	/**
	 * Every item that took part in a relation; the TreeSet makes the final renumberRelations calls
	 * run in ascending id order and once per item.
	 */
	public final TreeSet<Long> pendingDeckIds = new TreeSet<>();

	/**
	 * Keyed by note type id, not note id: the inferred field roles of each note type without a
	 * back field.
	 */
	public final HashMap<Long, FieldRoles> headerRolesByNote = new HashMap<>();
	/**
	 * Note id to the cluster path of tag groups the note belongs to, filled only for notes of
	 * decks above HIERARCHY_THRESHOLD.
	 */
	public final HashMap<Long, List<ClusterTree.ClusterLabel>> cardGroupsByNote = new HashMap<>();
	/**
	 * Note id to the set of tags already represented by its groups; those tags are not attached to
	 * the card again.
	 */
	public final HashMap<Long, Set<String>> cardGroupSetsByNote = new HashMap<>();
	/**
	 * Keyed by deck id: every cluster path of that deck, created as outline nodes when the first
	 * note of the deck is converted.
	 */
	public final HashMap<Long, List<List<ClusterTree.ClusterLabel>>> groupsByNote = new HashMap<>();
	/**
	 * Holds deck ids, not note ids: decks whose cluster nodes have already been created, including
	 * null for notes without cards.
	 */
	public final HashSet<Long> processedNoteIds = new HashSet<>();

	public int learnStateCount = 0;
	public int reviewLogCount = 0;
	public final ArrayList<String> messages = new ArrayList<>();

	/**
	 * Lowercase field names that are never shown among the extra details of a card and never
	 * chosen as roles by inferFieldRoles.
	 */
	public static final HashSet<String> ignoredFieldNames = new HashSet<>(Arrays.asList(
		"deck id", "image size", "occlusion", "verdeckung",
		"note id", "date stamp", "source"));

	/**
	 * Language code to key/text map, filled by the static block below and read with "en" as the
	 * fallback.
	 */
	public static final HashMap<String, HashMap<String, String>> localizedStrings = new HashMap<>();

	static
	{
		// Each row starts with the language code followed by key/text pairs; the three rows must
		// keep the same keys, since texts.get on a missing key returns null.
		String[][] tables = {
			{"en", "sing", "Which syllables does this melody sing?",
				"rhythm", "How do you count this rhythm?",
				"occlusion", "Which structure is marked?",
				"occlusion_answer", "Revealed in the image",
				"key", "Key", "time", "Time", "clef", "Clef",
				"first", "First note", "tonic", "Tonic",
				"notes", "Notes", "count", "Count", "degrees", "Scale degrees",
				"legend", "bold = clap, grey = hold, ( ) = rest",
				"audio", "The recordings of the Anki deck (cadence, first note, melody, drone) are not imported.",
				"other", "Other"},
			{"de", "sing", "Welche Silben singt diese Melodie?",
				"rhythm", "Wie zählst du diesen Rhythmus?",
				"occlusion", "Welche Struktur ist markiert?",
				"occlusion_answer", "Im Bild aufgedeckt",
				"key", "Tonart", "time", "Takt", "clef", "Schlüssel",
				"first", "Anfangston", "tonic", "Grundton",
				"notes", "Noten", "count", "Zählweise", "degrees", "Stufen",
				"legend", "fett = klatschen, grau = aushalten, ( ) = Pause",
				"audio", "Die Tonaufnahmen des Anki-Stapels (Kadenz, Anfangston, Melodie, Bordun) werden nicht übernommen.",
				"other", "Sonstige"},
			{"es", "sing", "¿Qué sílabas canta esta melodía?",
				"rhythm", "¿Cómo cuentas este ritmo?",
				"occlusion", "¿Qué estructura está marcada?",
				"occlusion_answer", "Mostrada en la imagen",
				"key", "Tonalidad", "time", "Compás", "clef", "Clave",
				"first", "Primera nota", "tonic", "Tónica",
				"notes", "Notas", "count", "Conteo", "degrees", "Grados",
				"legend", "negrita = palmada, gris = mantener, ( ) = silencio",
				"audio", "Las grabaciones del mazo de Anki (cadencia, primera nota, melodía, bordón) no se importan.",
				"other", "Otros"},
		};

		// Pairs are read from index 1 in steps of two; the bound idx + 1 < length drops an
		// unpaired last element instead of failing.
		for (String[] table : tables) {
			HashMap<String, String> map = new HashMap<>();
			for (int idx = 1; idx + 1 < table.length; idx += 2)
				map.put(table[idx], table[idx + 1]);
			localizedStrings.put(table[0], map);
		}
	}

	/**
	 * Matches the start of a tag or an entity; addNoteCard uses a single match to decide whether
	 * the back is html.
	 */
	public static final Pattern htmlTagPattern = Pattern.compile("<[a-zA-Z/!]|&[#a-zA-Z0-9]+;");

	/**
	 * Lowercase names that mark a note type as having a back field; indexOfIgnoreCase checks them
	 * in this order.
	 */
	public static final String[] backFieldNames = {
		"back", "answer", "rückseite", "antwort", "definition", "bedeutung"};

	/**
	 * Field names preferred as the question when inferFieldRoles falls back to field names.
	 */
	public static final List<String> nameFieldNames = Arrays.asList(
		"name", "title", "titel", "term", "begriff", "word", "wort",
		"vocabulary", "vokabel", "country", "land", "element", "person",
		"concept", "konzept", "headword", "lemma", "palabra", "nombre");

	/**
	 * Field names preferred as the answer; the first topic field with one of these names wins over
	 * every other rule.
	 */
	public static final List<String> descriptionFieldNames = Arrays.asList(
		"meaning", "description", "beschreibung", "explanation", "erklärung",
		"memory sentence", "mnemonic", "merksatz", "eselsbrücke",
		"summary", "zusammenfassung", "significado", "descripción", "explicación");

	/**
	 * Finds template markers such as {{Front}} or {{cloze:Text}}; nested braces are not matched.
	 */
	public static final Pattern clozePattern = Pattern.compile("\\{\\{([^{}]+)\\}\\}");

	public static final Pattern imgTagPattern = Pattern.compile("<img\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	/**
	 * Strips sizing and styling attributes from an img tag so the class and max sizes set by
	 * scaleImageTag take effect.
	 */
	public static final Pattern imgAttrPattern = Pattern.compile("\\s+(style|class|width|height)=(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

	/** Mutable counters collected per note type. */
	public static final class FieldStats
	{
		/**
		 * Number of notes of the type seen; the three arrays are indexed by field and grown to the
		 * type's field count on the first note.
		 */
		public int total;
		public int[] nonEmpty = new int[0];
		/**
		 * Counts values that contain an img tag but no text, used to classify a field as media.
		 */
		public int[] familiarOnly = new int[0];
		/**
		 * Sum of whitespace-separated words of the plain text; divided by nonEmpty it gives the
		 * average used for the five-word limit.
		 */
		public int[] totalWords = new int[0];
	}

	/** Question, answer and context fields of a note type without a back field. */
	public static final class FieldRoles
	{
		/**
		 * Field index asked on the card front.
		 */
		public int question;
		/**
		 * Field index whose value leads the answer.
		 */
		public int answer;
		/**
		 * True when the card templates split the answer into per-card fields; each such card then
		 * learns its own context fact.
		 */
		public boolean occlusionCloze;
		/**
		 * True when the roles came from the card templates rather than from field names and
		 * statistics; only changes the summary message.
		 */
		public boolean limitedCardFields;
		/**
		 * Short text fields shown as numbered facts in the answer, at most nine.
		 */
		public final ArrayList<Integer> headerContext = new ArrayList<>();
		public final ArrayList<Integer> answerImages = new ArrayList<>();
		/**
		 * One list per card template, in template order and indexed by card ord; each list is
		 * empty unless occlusionCloze is set.
		 */
		public final ArrayList<ArrayList<Integer>> cardAnswerFields = new ArrayList<>();
	}

	/** Groups the note ids and tag lists of all notes with cards by deck. */
	private static final class CardGrouper implements ZstdCollectionReader.NoteVisitor
	{
		/**
		 * The deck of a note is the deck of its first card in cardsByNote; notes without cards are
		 * left out entirely.
		 */
		private final HashMap<Long, List<ZstdCollectionReader.Card>> cardsByNote;
		/**
		 * Insertion order keeps decks in the order their first note was visited.
		 */
		private final LinkedHashMap<Long, List<Long>> notesByDeck;
		/**
		 * Built in step with notesByDeck, so position i of a deck's tag list belongs to note i of
		 * its id list; the clustering in runImport relies on this.
		 */
		private final HashMap<Long, List<List<String>>> tagsByDeck;
		private final ProgressSink progress;
		private int processed;

		CardGrouper(HashMap<Long, List<ZstdCollectionReader.Card>> cardsByNote,
			LinkedHashMap<Long, List<Long>> notesByDeck,
			HashMap<Long, List<List<String>>> tagsByDeck,
			ProgressSink progress)
		{
			this.cardsByNote = cardsByNote;
			this.notesByDeck = notesByDeck;
			this.tagsByDeck = tagsByDeck;
			this.progress = progress;
		}

		@Override
		public void onNote(ZstdCollectionReader.Note note) throws VisitException
		{
			List<ZstdCollectionReader.Card> cards = cardsByNote.get(note.id);
			if (cards != null && !cards.isEmpty())
			{
				Long deckId = cards.get(0).deckId;
				List<Long> noteIds = notesByDeck.get(deckId);
				if (noteIds == null)
				{
					noteIds = new ArrayList<>();
					notesByDeck.put(deckId, noteIds);
				}

				noteIds.add(note.id);

				List<List<String>> deckTags = tagsByDeck.get(deckId);
				if (deckTags == null)
				{
					deckTags = new ArrayList<>();
					tagsByDeck.put(deckId, deckTags);
				}

				deckTags.add(note.tags);
			}

			// Cancellation is checked every 500 notes instead of each note, keeping the check off
			// the per-note path.
			if (++processed % 500 == 0)
				progress.checkCancelled();
		}
	}

	/** Consumer of review-log rows. */
	private interface ReviewWriter
	{
		/**
		 * Turns one review-log row into a ReviewLog insert.
		 */
		void accept(ZstdCollectionReader.RevLog row);
	}

	/** Collects the tag list of every note. */
	private static final class TagCollector implements ZstdCollectionReader.NoteVisitor
	{
		/**
		 * One tag list is added per note, duplicates included, so the list length equals the note
		 * count used for the deck-tag threshold.
		 */
		private final List<List<String>> notesTags;
		private final ProgressSink progress;
		private int processed;

		TagCollector(List<List<String>> notesTags, ProgressSink progress)
		{
			this.notesTags = notesTags;
			this.progress = progress;
		}

		@Override
		public void onNote(ZstdCollectionReader.Note note) throws VisitException
		{
			notesTags.add(note.tags);

			if (++processed % 500 == 0)
				progress.checkCancelled();
		}
	}

	public AnkiImporter(Context context, ImportSource source, ImportSettings settings)
	{
		this.context = context;
		this.source = source;
		this.settings = settings;
	}

	/**
	 * Any index outside the list, including the -1 returned by indexOfIgnoreCase, yields ""
	 * instead of throwing.
	 */
	public static String getOrEmpty(ArrayList<String> list, int index)
	{
		return (index >= 0 && index < list.size()) ? list.get(index) : "";
	}

	/**
	 * Splits a deck name on "::" and drops parts that are empty after trimming, so "A:: B ::"
	 * gives [A, B].
	 */
	public static ArrayList<String> splitDeckPath(String name)
	{
		ArrayList<String> res = new ArrayList<>();
		// The limit -1 keeps trailing empty parts, which the trim check then drops.
		for (String part : name.split("::", -1))
		{
			String trimmed = HtmlTextUtils.trimWhitespace(part);
			if (!trimmed.isEmpty())
				res.add(trimmed);
		}
		return res;
	}

	/**
	 * Depth-first: children are removed before the directory itself.
	 */
	public static void deleteRecursively(File path)
	{
		// listFiles returns null for a plain file or a missing path, which ends the recursion;
		// results of delete are not checked.
		File[] children = path.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		path.delete();
	}

	/** Returns the first matching index of any candidate name or -1. */
	public static int indexOfIgnoreCase(ArrayList<String> names, String... candidates)
	{
		// Only the field names are lowered, so the candidates must already be lowercase.
		ArrayList<String> lower = new ArrayList<>();
		for (String name : names)
			lower.add(name.toLowerCase(Locale.ROOT));

		// Candidates are tried in order, so the first candidate present wins even if another
		// candidate names an earlier field: fields [Titel, Header] with candidates "header",
		// "titel" give 1.
		for (String candidate : candidates)
		{
			int idx = lower.indexOf(candidate);
			if (idx >= 0)
				return idx;
		}

		return -1;
	}

	public static String makeGroupKey(Long deckId, List<ClusterTree.ClusterLabel> extraGroups)
	{
		StringBuilder builder = new StringBuilder(String.valueOf(deckId));
		if (extraGroups != null)
			for (ClusterTree.ClusterLabel group : extraGroups)
				builder.append('\u001e').append(group.key);
		return builder.toString();
	}

	/**
	 * Returns (state, stability, difficulty, due, last review, reps, lapses,
	 * scheduled days) for a studied card, or null for new or unreviewed cards.
	 * Stability and difficulty come from the card's memory state in its data
	 * field if present, else from interval and ease factor.
	 */
	public static Object[] computeProgressValues(ZstdCollectionReader.Card card, long collectionCreated)
	{
		// Type 0 is new; a card without repetitions has nothing to carry over either.
		if (card.type == 0 || card.reps == 0)
			return null;

		// The memory state is only read when the data column looks like a JSON object; parse
		// errors leave it null and the fallbacks below apply.
		JSONObject memoryState = null;
		try
		{
			String data = card.data;
			if (data != null && data.startsWith("{"))
				memoryState = new JSONObject(card.data);
		}
		catch (Throwable ignored)
		{
		}

		long due;
		int type;

		// Example: due 10 and a creation time of 1,000,000 seconds give (864,000 + 1,000,000) ×
		// 1000 = 1,864,000,000 ms.
		if (card.type == 2)
		{
			// review cards count their due date in days since the collection was created
			due = (card.due * 86400L + collectionCreated) * 1000L;
			type = 2;
		}
		else
		{
			// Other types count due values above 10^9 as seconds since the epoch; smaller values
			// fall back to now.
			due = card.due > 1000000000L ? card.due * 1000L : System.currentTimeMillis();
			// Type 3 stays 3; every other non-review type is stored as 1.
			type = card.type == 3 ? 3 : 1;
		}

		// optDouble returns the 0.0 default when "s" is missing, and NaN is treated the same, so
		// both fall through to the interval.
		double stability = memoryState != null ? memoryState.optDouble("s", 0.0) : 0.0;
		if (Double.isNaN(stability))
			stability = 0;

		// The interval in days stands in for stability, but never below 0.5.
		if (stability == 0)
			stability = Math.max(0.5, card.interval);

		double difficulty = memoryState != null ? memoryState.optDouble("d", 0.0) : 0.0;
		if (Double.isNaN(difficulty) || difficulty == 0)
		{
			long factor = card.factor;
			// Maps the ease factor to 1..10: 2500 gives 10 − (2.5 − 1.3) × 5 = 4, 1300 gives 10,
			// and 3300 gives 0, clamped to 1; a zero factor counts as 2500.
			difficulty = Math.max(1.0, Math.min(10.0, 10.0 - ((factor == 0L ? 2500L : factor) / 1000.0 - 1.3) * 5.0));
		}

		// Without a review-log entry the last review is placed stability days before due, e.g.
		// stability 3 puts it 259,200,000 ms earlier.
		long lastReview = card.lastReview == 0L
			? (long)(due - 8.64E07 * stability)
			: card.lastReview;

		// The order matches the State through ScheduledDays columns of LearnProgress, which both
		// insert methods bind by position.
		return new Object[]{
			type,
			roundTo(4, stability),
			roundTo(4, difficulty),
			due,
			lastReview,
			card.reps,
			card.lapses,
			roundTo(2, stability)
		};
	}

	public static double roundTo(int digits, double value)
	{
		// Example: roundTo(4, 2.123456) = round(21234.56) / 10000 = 2.1235.
		double factor = Math.pow(10.0, digits);
		return Math.round(value * factor) / factor;
	}

	/**
	 * Collects the lowercase field names referenced as {{...}} in a card
	 * template, skipping section tags and FrontSide.
	 */
	public static HashSet<String> extractClozeNames(String template)
	{
		HashSet<String> names = new HashSet<>();
		Matcher matcher = clozePattern.matcher(template == null ? "" : template);
		while (matcher.find())
		{
			// The captured text is the marker without braces, e.g. "#Tags" or "cloze:Text".
			String raw = matcher.group(1).trim();
			// Closing, inverted and comment markers name no field to show.
			if (raw.startsWith("/") || raw.startsWith("^") || raw.startsWith("!"))
				continue;

			// Section openers such as "#Tags" become "Tags".
			while (raw.startsWith("#"))
				raw = raw.substring(1);

			// Filters before the last colon are dropped, so "cloze:Text" and "type:Back" yield
			// "text" and "back".
			int colon = raw.lastIndexOf(':');
			if (colon >= 0)
				raw = raw.substring(colon + 1);

			String cleaned = raw.trim().toLowerCase(Locale.ROOT);
			if (!cleaned.isEmpty() && !cleaned.equals("frontside"))
				names.add(cleaned);
		}

		return names;
	}

	/**
	 * Infers question, answer and context fields of a note type without a
	 * back field, from its card templates or else from field names and
	 * contents. Returns null if no roles can be found.
	 */
	public static FieldRoles inferFieldRoles(ZstdCollectionReader.NoteType model, FieldStats stats)
	{
		ArrayList<String> fields = model.fields;
		// Types that have a back field are handled by the default path, and without statistics no
		// roles can be judged.
		if (fields.isEmpty() || indexOfIgnoreCase(fields, backFieldNames) >= 0 || stats == null)
			return null;

		ArrayList<String> lowerFields = new ArrayList<>();
		for (String name : fields)
			lowerFields.add(name.toLowerCase(Locale.ROOT));

		// At least 1 keeps the half-filled threshold above zero, so fields with no values are
		// never candidates.
		int total = Math.max(1, stats.total);
		ArrayList<Integer> conceptCandidates = new ArrayList<>();
		ArrayList<Integer> mediaFields = new ArrayList<>();
		ArrayList<Integer> textFields = new ArrayList<>();
		ArrayList<Integer> shortTextFields = new ArrayList<>();
		double[] averageWords = new double[fields.size()];

		for (int idx = 0; idx < fields.size(); ++idx)
		{
			int count = idx < stats.nonEmpty.length ? stats.nonEmpty[idx] : 0;
			averageWords[idx] = count > 0 ? (double)stats.totalWords[idx] / count : 0;

			// Example: with 100 notes a field filled 40 times is not a candidate; one filled 50
			// times is.
			if (count < total * 0.5 || ignoredFieldNames.contains(lowerFields.get(idx)))
				continue;

			conceptCandidates.add(idx);
			// A field whose values are image-only in at least half of its filled notes is media;
			// the rest are text, and text averaging at most five words also counts as short.
			if (stats.familiarOnly[idx] >= count * 0.5)
				mediaFields.add(idx);
			else
			{
				textFields.add(idx);
				if (averageWords[idx] <= 5.0)
					shortTextFields.add(idx);
			}
		}

		// fields asked on the front and shown on the back of each card template
		ArrayList<TreeSet<Integer>> cardQuestionParts = new ArrayList<>();
		ArrayList<TreeSet<Integer>> cardAnswerParts = new ArrayList<>();
		boolean hasBackParts = false;
		boolean frontsCoverAll = true;
		// Element 0 of a card format is the front template and element 1 the back; a field shown
		// on the front of a card is not counted among that card's back parts.
		for (String[] cardFormat : model.cardFormats)
		{
			HashSet<String> frontMarkers = extractClozeNames(cardFormat[0]);
			HashSet<String> backMarkers = extractClozeNames(cardFormat[1]);

			TreeSet<Integer> frontParts = new TreeSet<>();
			TreeSet<Integer> backParts = new TreeSet<>();
			for (int idx = 0; idx < lowerFields.size(); ++idx)
			{
				if (frontMarkers.contains(lowerFields.get(idx)))
					frontParts.add(idx);
				else if (backMarkers.contains(lowerFields.get(idx)))
					backParts.add(idx);
			}

			cardQuestionParts.add(frontParts);
			cardAnswerParts.add(backParts);
			hasBackParts |= !backParts.isEmpty();
			// Stays true only when every template's front names at least as many fields as there
			// are candidates, meaning the fronts already show everything.
			frontsCoverAll &= frontParts.size() >= conceptCandidates.size();
		}

		// Templates split the answer when some back shows extra fields and not all fronts cover
		// every candidate.
		boolean splitAnswer = hasBackParts && (!frontsCoverAll || cardQuestionParts.isEmpty());

		ArrayList<Integer> answerParts = new ArrayList<>();
		Integer question = null;
		boolean fromTemplates = false;
		if (splitAnswer)
		{
			// the short text field asked on the most (and earliest) fronts is the question
			HashMap<Integer, Double> scores = new HashMap<>();
			// Each front that asks a short text field adds 1 − 0.01 × card index: a field on cards
			// 0 and 2 scores 1.98, one only on card 1 scores 0.99.
			for (int cardIdx = 0; cardIdx < cardQuestionParts.size(); ++cardIdx)
			{
				for (Integer field : cardQuestionParts.get(cardIdx))
				{
					if (shortTextFields.contains(field))
						scores.put(field, (scores.containsKey(field) ? scores.get(field) : 0.0) + 1.0 - cardIdx * 0.01);
				}
			}

			// Highest score wins and equal scores go to the lower field index, so the result does
			// not depend on HashMap order.
			for (Map.Entry<Integer, Double> entry : scores.entrySet())
				if (question == null || entry.getValue() > scores.get(question)
					|| (entry.getValue().equals(scores.get(question)) && entry.getKey() < question))
				{
					question = entry.getKey();
				}

			if (question != null)
			{
				// Answer parts are the candidate back fields of every card that asks the question,
				// without duplicates and in card then field order.
				for (int cardIdx = 0; cardIdx < cardQuestionParts.size(); ++cardIdx)
					if (cardQuestionParts.get(cardIdx).contains(question))
						for (Integer candidate : cardAnswerParts.get(cardIdx))
						{
							if (conceptCandidates.contains(candidate) && !answerParts.contains(candidate)
								&& candidate.intValue() != question.intValue())
							{
								answerParts.add(candidate);
							}
						}

				fromTemplates = true;
			}
		}

		if (question == null)
		{
			// Without a template-based question, the first short text field with a name-like field
			// name is used, else the first short text field.
			for (Integer idx : shortTextFields)
			{
				if (nameFieldNames.contains(lowerFields.get(idx)))
				{
					question = idx;
					break;
				}
			}

			if (question == null && !shortTextFields.isEmpty())
				question = shortTextFields.get(0);
		}

		if (question == null)
			return null;

		ArrayList<Integer> topic = new ArrayList<>();
		// Template answer parts are preferred; only text fields other than the question can become
		// topic fields.
		ArrayList<Integer> candidates = !answerParts.isEmpty() ? answerParts : textFields;
		for (Integer idx : candidates)
			if (idx.intValue() != question.intValue() && textFields.contains(idx))
				topic.add(idx);

		if (topic.isEmpty())
			return null;

		Integer described = null;
		for (Integer idx : topic)
		{
			if (descriptionFieldNames.contains(lowerFields.get(idx)))
			{
				described = idx;
				break;
			}
		}

		int answer;
		// A description-like name decides first; with template roles the first topic field
		// averaging more than five words wins, else the first topic field.
		if (described != null)
			answer = described;
		else if (fromTemplates && !answerParts.isEmpty())
		{
			Integer longText = null;
			for (Integer idx : topic)
			{
				if (averageWords[idx] > 5.0)
				{
					longText = idx;
					break;
				}
			}

			answer = longText == null ? topic.get(0) : longText;
		}
		else
		{
			// Without template roles the topic field with the highest average word count wins,
			// ties keeping the earliest.
			answer = topic.get(0);
			for (int idx : topic)
				if (averageWords[idx] > averageWords[answer])
					answer = idx;
		}

		FieldRoles res = new FieldRoles();
		res.question = question;
		res.answer = answer;

		// The remaining short text topic fields become the numbered facts, capped at nine.
		for (Integer idx : topic)
			if (idx.intValue() != answer && shortTextFields.contains(idx))
				if (res.headerContext.size() < 9)
					res.headerContext.add(idx);

		// Every media field is shown as thumbnails next to the question.
		res.answerImages.addAll(mediaFields);

		// One entry is added per template even when the answer is not split, so card ords index
		// the list safely up to the template count.
		for (int cardIdx = 0; cardIdx < cardQuestionParts.size(); ++cardIdx)
		{
			ArrayList<Integer> cardAnswer = splitAnswer
				? new ArrayList<>(cardAnswerParts.get(cardIdx))
				: new ArrayList<Integer>();
			res.cardAnswerFields.add(cardAnswer);
		}

		res.occlusionCloze = splitAnswer;
		res.limitedCardFields = fromTemplates;
		return res;
	}

	/** Shows all images of the html as thumbnails of at most the given size. */
	public static String scaleImageTag(int width, String html)
	{
		// The pixel size becomes em at 14.3 px per em, rounded to two decimals: 100 gives 6.99em
		// and 160 gives 11.19em; trailing zeros are stripped.
		String em = BigDecimal.valueOf(Math.round(width / 14.3 * 100.0) / 100.0).stripTrailingZeros().toPlainString() + "em";
		Matcher matcher = imgTagPattern.matcher(html == null ? "" : html);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find())
		{
			String attributes = matcher.group(1);
			// The tag's other attributes are kept after the new class and style; quoteReplacement
			// keeps "$" and "\" in them literal.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement("<img class=\"kbb-name-thumb\" style=\"max-width:"
				+ em + ";max-height:" + em + "\"" + imgAttrPattern.matcher(attributes).replaceAll("") + ">"));
		}

		matcher.appendTail(buffer);
		return buffer.toString();
	}

	public static String formatField(String name, String value)
	{
		// Only the name is escaped; the value is inserted as html.
		return "<p><b>" + HtmlUtils.htmlEscape(name) + ":</b></p><div>" + value + "</div>";
	}

	/** Builds the answer with the context fields as numbered cloze facts. */
	public static String buildOcclusionFacts(FieldRoles roles, ArrayList<String> fieldNames,
		ArrayList<String> fieldValues, ArrayList<Integer> resolvedClozeOrder)
	{
		// Numbers the facts and records their fields in resolvedClozeOrder, which the caller later
		// searches to map a card to its fact.
		StringBuilder res = new StringBuilder();
		String answer = getOrEmpty(fieldValues, roles.answer);
		if (HtmlUtils.hasContent(answer))
			res.append("<div>").append(answer).append("</div>");

		ArrayList<String> facts = new ArrayList<>();
		// Empty facts are skipped without using a number: context [2, 4, 5] with field 4 empty
		// gives resolvedClozeOrder [2, 5] and spans numbered 1 and 2.
		for (Integer idx : roles.headerContext)
		{
			String text = HtmlUtils.toPlainText(getOrEmpty(fieldValues, idx));
			if (!text.isEmpty())
			{
				resolvedClozeOrder.add(idx);
				facts.add(HtmlUtils.htmlEscape(fieldNames.get(idx)) + ": <span data-cloze=\"" + resolvedClozeOrder.size()
					+ "\" style=\"background-color:#fef08a\">" + HtmlUtils.htmlEscape(text) + "</span>");
			}
		}

		if (!facts.isEmpty())
			res.append("<div data-kbb-facts=\"1\">").append(HtmlUtils.join(" · ", facts)).append("</div>");

		return res.toString();
	}

	@Override
	public final void runImport(SqliteItemStore database, boolean convertProgress, ProgressSink progressSink)
	{
		// Every failure, checked or not, leaves through sneakyThrow unchanged, so the method needs
		// no throws clause.
		try
		{
			this.database = database;
			final ProgressSink progress = progressSink;
			// Zero of zero marks the start before the note count is known.
			progress.reportProgress(0, 0);

			cacheDir = new File(context.getCacheDir(), "import/anki");
			// Leftovers of an earlier import are removed before the package is copied in.
			deleteRecursively(cacheDir);
			cacheDir.mkdirs();

			File packageFile = new File(cacheDir, "source.apkg");
			copySourceToFile(packageFile, progress);
			progress.checkCancelled();

			ArrayList<String> log = new ArrayList<>();
			boolean[] zstdMissing = {false};
			File workDir = cacheDir;
			ZipFile zipFile = new ZipFile(packageFile);
			ZstdCollectionReader reader = new ZstdCollectionReader(zipFile);
			// Held at once, so close() releases the zip file and database when reading fails.
			collection = reader;
			// Entry names in order of preference; only those present in the zip are tried.
			String[] entryNames = {"collection.anki21b", "collection.anki21", "collection.anki2"};
			ArrayList<String> presentEntries = new ArrayList<>();
			for (String entryName : entryNames)
				if (zipFile.getEntry(entryName) != null)
					presentEntries.add(entryName);

			// the newest readable collection of the package is used
			opened:
			{
				// The loop either breaks out of the labeled block with the reader loaded, or ends
				// when every entry was skipped and falls through to null the reader.
				if (!presentEntries.isEmpty())
				{
					ArrayList<String> readerLog = reader.messages;
					for (int idx = 0; idx < presentEntries.size(); ++idx)
					{
						String entryName = presentEntries.get(idx);
						// A placeholder-only collection is accepted only when no other entry is
						// left to try.
						boolean isLast = idx == presentEntries.size() - 1;
						File dbFile = new File(workDir, entryName + ".sqlite");
						ZipEntry entry = zipFile.getEntry(entryName);

						// the first bytes tell whether the entry is zstd-compressed
						byte[] magic = new byte[4];
						InputStream probe = zipFile.getInputStream(entry);
						int magicLen = 0;
						// read may return fewer bytes than asked, so it is repeated until four
						// bytes arrive or the stream ends; a shorter entry leaves magicLen below
						// 4.
						while (magicLen < 4)
						{
							int read = probe.read(magic, magicLen, 4 - magicLen);
							if (read < 0)
								break;
							magicLen += read;
						}
						probe.close();

						try
						{
							InputStream input = zipFile.getInputStream(entry);
							// The .anki21b entry is always decompressed; the older names only when
							// their first bytes look compressed.
							if (entryName.endsWith("anki21b") || ZstdCollectionReader.isZstd(magic, magicLen))
								input = ZstdCollectionReader.openZstd(input);
							OutputStream output = new FileOutputStream(dbFile);
							try
							{
								ZstdCollectionReader.copyLimited(input, output, 2147483648L, entryName, workDir);
							}
							finally
							{
								output.close();
								input.close();
							}
						}
						catch (ZstdCollectionReader.ZstdUnavailableException e)
						{
							// The entry is skipped; the flag later selects the message asking for
							// zstd support.
							zstdMissing[0] = true;
							readerLog.add("Package in the new format (" + entryName + ", zstd) - zstd is unavailable: "
								+ e.getMessage());
							continue;
						}

						reader.database = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
							SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						// The presence of a notetypes table decides which schema loader runs.
						Cursor tableCursor = reader.database.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
							new String[]{"notetypes"});
						boolean hasNoteTypes;
						try
						{
							hasNoteTypes = tableCursor.moveToFirst();
						}
						finally
						{
							tableCursor.close();
						}

						reader.newSchema = hasNoteTypes;
						// The crt value is the creation time used by computeProgressValues to turn
						// review due days into timestamps; a missing row gives 0.
						Cursor createdCursor = reader.database.rawQuery("SELECT crt FROM col", null);
						try
						{
							reader.created = createdCursor.moveToFirst() ? createdCursor.getLong(0) : 0L;
						}
						finally
						{
							createdCursor.close();
						}

						try
						{
							if (reader.newSchema)
								reader.loadNewSchema();
							else
								reader.loadOldSchema();
						}
						catch (Throwable e)
						{
							// Non-IO errors are wrapped, so a collection that fails to load ends
							// the import rather than falling back to the next entry.
							if (e instanceof IOException)
								throw (IOException)e;
							throw new IOException("Anki collection unreadable: " + e, e);
						}

						// At most one note and two deck names is treated as a placeholder
						// collection.
						if (reader.countNotes() <= 1 && reader.deckNames.size() <= 2)
						{
							// Before trying the next entry the database is closed and the loaded
							// note types and deck names are cleared, so the next load starts
							// empty.
							if (!isLast)
							{
								readerLog.add(entryName + " only contains the placeholder note - skipped.");
								if (reader.database != null)
								{
									reader.database.close();
									reader.database = null;
								}
								reader.noteTypes.clear();
								reader.deckNames.clear();
								continue;
							}

							// A kept placeholder while a newer compressed entry exists means the
							// real content was unreadable, which is reported like a zstd failure.
							if (zipFile.getEntry("collection.anki21b") != null)
								zstdMissing[0] = true;
							readerLog.add("Warning: " + entryName + " only contains the placeholder note.");
						}

						readerLog.add("Read " + entryName + " (" + (reader.newSchema ? "new" : "old") + " schema).");
						break opened;
					}

					// Reached only when every entry was skipped, so the zip file is closed here
					// since no reader will own it.
					log.addAll(readerLog);
					zipFile.close();
				}
				else
				{
					zipFile.close();
					log.add("No Anki collection found in the package.");
				}

				reader = null;
			}

			// From here on the collection field holds the loaded reader; null means nothing usable
			// was found.
			collection = reader;
			if (collection == null)
			{
				Log.w("AnkiImporter", "No readable collection: " + log);
				throw new ImportException(context.getString(zstdMissing[0]
					? STRING_ANKI_NEEDS_ZSTD : STRING_ANKI_NO_COLLECTION));
			}

			messages.addAll(collection.messages);

			// A placeholder collection together with a zstd failure is rejected even though it was
			// read.
			if (zstdMissing[0] && collection.countNotes() <= 1)
				throw new ImportException(context.getString(STRING_ANKI_NEEDS_ZSTD));

			mediaCache = new ImageDataUriInliner(collection);

			// the root deck is named after the single top-level deck, else after the file
			Set<String> topLevelDecks = new LinkedHashSet<>();
			ArrayList<String> allDecks = new ArrayList<>(collection.deckNames.values());
			// The names are sorted first, so the LinkedHashSet below keeps top-level names in that
			// sorted order.
			Collections.sort(allDecks, new BucketKeyComparator((byte)0));
			for (String name : allDecks)
			{
				// "Default" in any letter case is not counted as a top-level deck.
				if (!name.equalsIgnoreCase("default"))
				{
					int idx = name.indexOf("::");
					topLevelDecks.add(idx >= 0 ? name.substring(0, idx) : name);
				}
			}

			String fileName = source.name;
			String rootName;
			if (topLevelDecks.size() == 1)
				rootName = topLevelDecks.iterator().next();
			else
			{
				int extPos = fileName.lastIndexOf('.');
				// The extension is cut from file names but not from folder sources, and a name
				// starting with its only dot keeps it.
				rootName = source.type != ImportSource.ImportSourceType.OBSIDIAN_FOLDER && extPos > 0
					? fileName.substring(0, extPos) : fileName;
			}

			deckName = rootName;
			rootDeckId = database.getOrCreateItemTemplate(settings.rootDeckName);

			// The #nolearn tag goes on the root, deck, outline and bucket items created with
			// tagIds, not on the cards.
			tagIds.add(getTagId("#nolearn"));
			// The root deck item is itself typed with the root template id.
			mainDeckId = addNoteCard(deckName, "", "", rootDeckId, tagIds, null);

			// learning state is stored for the default user
			long userId = database.queryLong("SELECT UserID FROM Users WHERE UserNameLC=?", "_default_user_");
			// queryLong returns a negative value when no row exists, in which case the user is
			// inserted.
			defaultUserId = userId < 0L
				? database.insertRow("INSERT INTO Users VALUES(NULL, ?, ?, '', '', '')", "_default_user_", "_default_user_")
				: userId;

			// Both tables are created only if absent, so an existing learning history in the
			// target is kept and added to.
			database.database.execSQL("CREATE TABLE IF NOT EXISTS LearnProgress(UserID INTEGER NOT NULL, TargetType INTEGER NOT NULL, TargetID INTEGER NOT NULL, CardType INTEGER NOT NULL, Direction INTEGER NOT NULL, State INTEGER, Stability REAL, Difficulty REAL, Due INTEGER, LastReview INTEGER, Reps INTEGER, Lapses INTEGER, ScheduledDays REAL, PRIMARY KEY(UserID, TargetType, TargetID, CardType, Direction));");
			database.database.execSQL("CREATE TABLE IF NOT EXISTS ReviewLog(ReviewID INTEGER PRIMARY KEY AUTOINCREMENT, UserID INTEGER NOT NULL, TargetType INTEGER, TargetID INTEGER, CardType INTEGER, Direction INTEGER, Rating INTEGER, State INTEGER, Due INTEGER, Stability REAL, Difficulty REAL, ElapsedDays REAL, ScheduledDays REAL, ReviewTimeMs INTEGER, ReviewedAt INTEGER);");
			database.database.execSQL("CREATE INDEX IF NOT EXISTS ReviewLog_UserID_IDX ON ReviewLog(UserID, ReviewedAt);");

			// raise the database version to 5 if it is at least 4
			SQLiteStatement statement = database.getStatement("SELECT Value FROM Properties WHERE Name=?");
			// simpleQueryForString throws SQLiteDoneException when the property row is missing,
			// leaving version null and the version untouched.
			String version = null;
			try
			{
				SqliteItemStore.bindArgs(statement, new Object[]{"dbvers"});
				version = statement.simpleQueryForString();
			}
			catch (SQLiteDoneException ignored)
			{
			}

			try
			{
				// A non-numeric version is ignored; versions below 4 are also left as they are.
				if (version != null && Integer.parseInt(version.trim()) >= 4)
					database.setProperty("dbvers", "5");
			}
			catch (NumberFormatException ignored)
			{
			}

			// Top-level deck names normalized the same way as tags, so tags that repeat a deck
			// name can be dropped.
			HashSet<String> normalizedDeckNames = new HashSet<>();
			for (String name : topLevelDecks)
				normalizedDeckNames.add(HtmlUtils.ignoredNameCharsPattern.matcher(name).replaceAll("").toLowerCase(Locale.ROOT));

			// last review per card
			HashMap<Long, Long> lastReviewByCard = new HashMap<>();
			try
			{
				// The largest review id per card becomes its last review time;
				// computeProgressValues compares it with due values in milliseconds.
				Cursor reviewCursor = collection.database.rawQuery("SELECT cid, MAX(id) FROM revlog GROUP BY cid", null);
				try
				{
					while (reviewCursor.moveToNext())
						lastReviewByCard.put(reviewCursor.getLong(0), reviewCursor.getLong(1));
				}
				finally
				{
					reviewCursor.close();
				}
			}
			catch (Throwable ignored)
			{
			}

			// Cards stay in query order within each note, and the first card of a note decides its
			// deck in every later pass.
			final LinkedHashMap<Long, List<ZstdCollectionReader.Card>> cardsByNote = new LinkedHashMap<>();
			Cursor cardCursor = collection.database.rawQuery("SELECT id, nid, did, ord, type, queue, due, ivl, factor, reps, lapses, odid, data FROM cards",
				null);
			try
			{
				while (cardCursor.moveToNext())
				{
					ZstdCollectionReader.Card card = new ZstdCollectionReader.Card();
					card.id = cardCursor.getLong(0);
					long noteId = cardCursor.getLong(1);
					long deckId = cardCursor.getLong(2);
					// cards in a filtered deck belong to their original deck
					long originalDeckId = cardCursor.isNull(11) ? 0L : cardCursor.getLong(11);
					// A zero original deck also means the card is not in a filtered deck.
					if (originalDeckId == 0L)
						originalDeckId = deckId;
					card.deckId = originalDeckId;
					card.ord = cardCursor.getInt(3);
					card.type = cardCursor.getInt(4);
					cardCursor.getInt(5);
					card.due = cardCursor.getLong(6);
					card.interval = cardCursor.getLong(7);
					card.factor = cardCursor.getLong(8);
					card.reps = cardCursor.getInt(9);
					card.lapses = cardCursor.getInt(10);
					card.data = ZstdCollectionReader.getStringColumn(cardCursor, 12);
					Long lastReview = lastReviewByCard.get(card.id);
					card.lastReview = lastReview != null ? lastReview : 0L;

					List<ZstdCollectionReader.Card> group = cardsByNote.get(noteId);
					if (group == null)
					{
						group = new ArrayList<>();
						cardsByNote.put(noteId, group);
					}

					group.add(card);
				}
			}
			finally
			{
				cardCursor.close();
			}

			String language = settings.language;
			// Unknown languages, including null, fall back to the English texts.
			final Map<String, String> texts = localizedStrings.get(localizedStrings.containsKey(language) ? settings.language : "en");

			LinkedHashMap<Long, List<Long>> notesByDeck = new LinkedHashMap<>();
			HashMap<Long, List<List<String>>> tagsByDeck = new HashMap<>();
			// Fills notesByDeck and tagsByDeck in step, so index i of both lists refers to the
			// same note.
			collection.forEachNote(new CardGrouper(cardsByNote, notesByDeck, tagsByDeck, progress));

			// large decks are split into groups built from the tags of their notes
			final HashMap<String, Integer> totalCardsByKey = new HashMap<>();
			int groupedDeckCount = 0;
			int groupCount = 0;
			for (Map.Entry<Long, List<Long>> entry : notesByDeck.entrySet())
			{
				Long deckId = entry.getKey();
				List<Long> noteIds = entry.getValue();

				// Only decks with more than HIERARCHY_THRESHOLD (25) notes get tag groups.
				if (noteIds.size() > HIERARCHY_THRESHOLD)
				{
					List<List<String>> deckTags = tagsByDeck.get(deckId);
					ClusterTree clusterTree = new ClusterTree(texts.get("other"), deckTags);
					ArrayList<Integer> noteKeys = new ArrayList<>();
					// Note keys are positions in deckTags; because CardGrouper appended ids and
					// tags together, groupLists.get(idx) and groupSeen.get(idx) belong to
					// noteIds.get(idx).
					for (int idx = 0; idx < deckTags.size(); ++idx)
						noteKeys.add(idx);

					clusterTree.buildTree(noteKeys, new ArrayList<>(), new ArrayList<>());

					List<List<ClusterTree.ClusterLabel>> clusterNodes = clusterTree.clusterNodes;
					groupsByNote.put(deckId, clusterNodes);
					for (int idx = 0; idx < noteIds.size(); ++idx)
					{
						cardGroupsByNote.put(noteIds.get(idx), clusterTree.groupLists.get(idx));
						cardGroupSetsByNote.put(noteIds.get(idx), clusterTree.groupSeen.get(idx));
					}

					if (!clusterNodes.isEmpty())
						++groupedDeckCount;

					groupCount += clusterNodes.size();
				}

				// Counts notes per deck-and-group key; createLargeDeckGroup later uses the count
				// to decide whether numbered buckets are needed.
				for (Long noteId : noteIds)
				{
					String key = makeGroupKey(deckId, cardGroupsByNote.get(noteId));
					Integer cnt = totalCardsByKey.get(key);
					totalCardsByKey.put(key, cnt != null ? cnt + 1 : 1);
				}
			}

			// The two maps are not read after this point.
			notesByDeck.clear();
			tagsByDeck.clear();

			if (!groupsByNote.isEmpty())
				messages.add("Groups from tags in " + groupedDeckCount + " of "
					+ groupsByNote.size() + " large decks (" + groupCount + " groups).");

			// Running position of each card within its deck-and-group key, paired with
			// totalCardsByKey to place it in a bucket.
			final HashMap<String, Integer> nextAnswerIndexByKey = new HashMap<>();
			// Card id to {item id, card type, direction}; reviewWriter only writes log rows for
			// cards found here.
			final HashMap<Long, Object[]> learnTargetsByCard = new HashMap<>();
			// Counters indexed by the STAT_ constants, sized by STAT_COUNT.
			final int[] stats = new int[STAT_COUNT];
			final int totalNotes = collection.countNotes();

			// note types without a back field get their field roles from statistics
			final HashMap<Long, FieldStats> fieldStatsByModel = new HashMap<>();
			for (Map.Entry<Long, ZstdCollectionReader.NoteType> entry : collection.noteTypes.entrySet())
			{
				ZstdCollectionReader.NoteType noteType = entry.getValue();
				ArrayList<String> fieldNames = noteType.fields;
				String name = noteType.name.toLowerCase(Locale.ROOT);
				ArrayList<String> lowerFields = new ArrayList<>();
				for (String fn : fieldNames)
					lowerFields.add(fn.toLowerCase(Locale.ROOT));

				// Counts card templates named like a field; two or more sends the type to the
				// field-parts path instead.
				int templateFieldCount = 0;
				for (String tpl : noteType.templateNames)
					if (lowerFields.contains(tpl.toLowerCase(Locale.ROOT)))
						++templateFieldCount;

				if (!noteType.isCloze && !name.contains("occlusion") && !name.contains("bildverdeckung")
					&& !lowerFields.contains("melodyjson") && templateFieldCount < 2
					&& indexOfIgnoreCase(fieldNames, backFieldNames) < 0)
				{
					fieldStatsByModel.put(entry.getKey(), new FieldStats());
				}
			}

			if (!fieldStatsByModel.isEmpty())
			{
				collection.forEachNote(new ZstdCollectionReader.NoteVisitor()
				{
					private int processed = 0;

					@Override
					public void onNote(ZstdCollectionReader.Note note) throws VisitException
					{
						FieldStats statsForModel = fieldStatsByModel.get(note.noteTypeId);
						if (statsForModel != null)
						{
							ArrayList<String> fieldValues = note.fields;
							// The type's field count bounds the arrays; values beyond it are
							// ignored, and arrays only grow, never shrink.
							int fieldCount = collection.noteTypes.get(note.noteTypeId).fields.size();
							if (statsForModel.nonEmpty.length < fieldCount)
							{
								statsForModel.nonEmpty = Arrays.copyOf(statsForModel.nonEmpty, fieldCount);
								statsForModel.familiarOnly = Arrays.copyOf(statsForModel.familiarOnly, fieldCount);
								statsForModel.totalWords = Arrays.copyOf(statsForModel.totalWords, fieldCount);
							}

							statsForModel.total++;

							for (int idx = 0; idx < Math.min(fieldCount, fieldValues.size()); ++idx)
							{
								String value = fieldValues.get(idx);
								if (HtmlUtils.hasContent(value))
								{
									statsForModel.nonEmpty[idx]++;
									// an image without text
									if (value != null && value.toLowerCase(Locale.ROOT).contains("<img")
										&& HtmlUtils.toPlainText(value).isEmpty())
									{
										statsForModel.familiarOnly[idx]++;
									}

									String plain = HtmlUtils.toPlainText(value);
									// Word count is the number of whitespace-separated pieces of
									// the plain text, with empty text counting zero.
									statsForModel.totalWords[idx] += plain.isEmpty() ? 0 : plain.split("\\s+").length;
								}
							}
						}

						if (++processed % 500 == 0)
							progress.checkCancelled();
					}
				});

				for (Map.Entry<Long, FieldStats> entry : fieldStatsByModel.entrySet())
				{
					ZstdCollectionReader.NoteType model = collection.noteTypes.get(entry.getKey());
					// Types for which no roles can be found keep no entry and later fall to the
					// default path.
					FieldRoles roles = inferFieldRoles(model, entry.getValue());
					ArrayList<String> fieldNames = model.fields;

					if (roles != null)
					{
						headerRolesByNote.put(entry.getKey(), roles);

						ArrayList<String> gapNames = new ArrayList<>();
						for (Integer idx : roles.headerContext)
							gapNames.add(fieldNames.get(idx));

						ArrayList<String> imageNames = new ArrayList<>();
						for (Integer idx : roles.answerImages)
							imageNames.add(fieldNames.get(idx));

						// Reports the chosen question, answer, fact and image fields and whether
						// they came from templates or from statistics.
						messages.add("Note type '" + model.name + "' has no back field: name = "
							+ fieldNames.get(roles.question) + ", description = " + fieldNames.get(roles.answer)
							+ (gapNames.isEmpty() ? "" : ", gaps = " + HtmlUtils.join(", ", gapNames))
							+ (imageNames.isEmpty() ? "" : ", image in the name = " + HtmlUtils.join(", ", imageNames))
							+ (roles.limitedCardFields ? " (from the card templates)." : " (from field names and contents)."));
					}
				}
			}

			// pre-scan tags to identify deck-like tags
			ArrayList<List<String>> notesTags = new ArrayList<>();
			// Counts each distinct tag once per note across the whole collection, not only notes
			// with cards.
			collection.forEachNote(new TagCollector(notesTags, progress));

			// A tag must appear on at least 0.5% of the notes and never fewer than 3: 2000 notes
			// give 10, 400 notes give 3.
			int deckTagThreshold = Math.max(DECK_TAG_THRESHOLD_MIN, (int)(notesTags.size() * DECK_TAG_THRESHOLD_RATIO));
			LinkedHashMap<String, Integer> tagCounts = new LinkedHashMap<>();
			// A tag repeated on one note counts once.
			for (List<String> noteTags : notesTags)
				for (String tag : new HashSet<>(noteTags))
				{
					Integer cnt = tagCounts.get(tag);
					tagCounts.put(tag, cnt != null ? cnt + 1 : 1);
				}

			ArrayList<String> hierarchicalTags = new ArrayList<>();
			for (String tag : tagCounts.keySet())
				if (tag.contains("::"))
					hierarchicalTags.add(tag);

			// Counts distinct hierarchical tags per top-level root, not notes.
			LinkedHashMap<String, Integer> rootCounts = new LinkedHashMap<>();
			for (String tag : hierarchicalTags)
			{
				String root = tag.substring(0, tag.indexOf("::"));
				Integer cnt = rootCounts.get(root);
				rootCounts.put(root, cnt != null ? cnt + 1 : 1);
			}

			// A root common to at least 80% of the hierarchical tags and at least half of all
			// distinct tags is stripped as a shared prefix: 10 tags, 9 hierarchical, 8 under one
			// root gives 8 ≥ 7.2 and 8 ≥ 5.
			String commonPrefix = null;
			if (!hierarchicalTags.isEmpty())
			{
				int maxCount = -1;
				String rootWithMost = null;
				for (Map.Entry<String, Integer> entry : rootCounts.entrySet())
					if (entry.getValue() > maxCount)
					{
						rootWithMost = entry.getKey();
						maxCount = entry.getValue();
					}

				if (maxCount >= hierarchicalTags.size() * 0.8 && maxCount >= tagCounts.size() * 0.5)
					commonPrefix = rootWithMost + "::";
			}

			// Flat tags that HtmlUtils.splitTagParts cuts into exactly two parts add their counts
			// to their first part, so such tags are judged by the size of their family.
			HashMap<String, Integer> parentCounts = new HashMap<>();
			for (Map.Entry<String, Integer> entry : tagCounts.entrySet())
			{
				ArrayList<String> parts = HtmlUtils.splitTagParts(entry.getKey());
				if (!entry.getKey().contains("::") && parts.size() == 2)
				{
					Integer cnt = parentCounts.get(parts.get(0));
					parentCounts.put(parts.get(0), entry.getValue() + (cnt != null ? cnt : 0));
				}
			}

			// Despite its name, maps each tag to its display name or to null when the tag is
			// dropped.
			final HashMap<String, String> tagSubtreeCounts = new HashMap<>();
			for (Map.Entry<String, Integer> entry : tagCounts.entrySet())
			{
				String tag = entry.getKey();
				int effectiveCount = entry.getValue();
				ArrayList<String> parts = HtmlUtils.splitTagParts(tag);
				// For a two-part flat tag the family total replaces its own count; the earlier
				// loop guarantees the entry exists.
				if (!tag.contains("::") && parts.size() == 2)
					effectiveCount = parentCounts.get(parts.get(0));

				String strippedTag = tag;
				if (commonPrefix != null && tag.startsWith(commonPrefix))
					strippedTag = tag.substring(commonPrefix.length());

				// Tags that repeat a top-level deck name are dropped, checked with and without the
				// shared prefix.
				if (normalizedDeckNames.contains(HtmlUtils.normalizeName(tag))
					|| normalizedDeckNames.contains(HtmlUtils.normalizeName(strippedTag)))
				{
					tagSubtreeCounts.put(tag, null);
				}
				else if (strippedTag.contains("::") || effectiveCount < deckTagThreshold)
					tagSubtreeCounts.put(tag, null);
				else
					tagSubtreeCounts.put(tag, HtmlUtils.displayRoot(strippedTag));
			}

			// An array so the anonymous visitor can update the count.
			final int[] processedCount = {0};

			collection.forEachNote(new ZstdCollectionReader.NoteVisitor()
			{
				@Override
				public void onNote(ZstdCollectionReader.Note note) throws VisitException
				{
					// Cancellation is checked on every note here, since each note is converted and
					// written.
					progress.checkCancelled();
					progress.reportProgress(processedCount[0]++, totalNotes);

					HashMap<Long, FieldRoles> rolesByType = headerRolesByNote;
					HashSet<Long> processedDecks = processedNoteIds;

					ZstdCollectionReader.NoteType typeRef = collection.noteTypes.get(note.noteTypeId);
					// An unknown note type is replaced by an empty one, so fields get generated
					// names and no special path applies.
					ZstdCollectionReader.NoteType noteType = typeRef == null ? new ZstdCollectionReader.NoteType() : typeRef;

					ArrayList<String> cardTypes = noteType.templateNames;
					ArrayList<String> typeFields = noteType.fields;

					// Values beyond the type's fields are named one-based: a fourth value of a
					// three-field type becomes "Field 4".
					ArrayList<String> fieldNames = new ArrayList<>(typeFields);
					for (int idx = fieldNames.size(); idx < note.fields.size(); ++idx)
						fieldNames.add("Field " + (idx + 1));

					ArrayList<String> fieldValues = new ArrayList<>();
					for (String value : note.fields)
					{
						// LaTeX conversion runs only when an inline or display math opener is
						// present.
						String cleaned = HtmlUtils.cleanField(value);
						if (cleaned.contains("\\(") || cleaned.contains("\\["))
							cleaned = HtmlUtils.replaceMatches(MathMarkup.latexPattern, cleaned, new LatexReplacer());
						fieldValues.add(cleaned);
					}

					// Notes without cards still become cards; they get no deck path and no
					// learning state.
					List<ZstdCollectionReader.Card> cardGroup = cardsByNote.get(note.id);
					if (cardGroup == null)
						cardGroup = new ArrayList<>();

					String sourceDeckName = "";
					if (!cardGroup.isEmpty())
					{
						String deckVal = collection.deckNames.get(cardGroup.get(0).deckId);
						sourceDeckName = deckVal == null ? "" : deckVal;
					}

					ArrayList<String> lowerFieldNames = new ArrayList<>();
					for (String fieldName : typeFields)
						lowerFieldNames.add(fieldName.toLowerCase(Locale.ROOT));

					// The melody path is chosen by the field name alone.
					JSONObject melodyData = null;
					if (lowerFieldNames.contains("melodyjson"))
					{
						melodyData = MusicScore.parseScore(getOrEmpty(note.fields, lowerFieldNames.indexOf("melodyjson")));
						// Melodies of types with an errorvariants field are counted and skipped.
						if (melodyData != null && lowerFieldNames.contains("errorvariants"))
						{
							++stats[STAT_MELODIES_PLAIN];
							return;
						}
					}

					// deck path below the root deck, created on first use
					HashMap<String, Long> deckIds = deckIdByPath;
					// Example: root "Bio" and deck "Bio::Cells::DNA" drop "Bio", create or reuse
					// "cells" and "cells::dna", and leave parentId on the DNA item; an empty path
					// leaves it on mainDeckId.
					long parentId = mainDeckId;
					ArrayList<String> deckPath = splitDeckPath(sourceDeckName);
					List<String> relativePath = deckPath;
					if (!deckPath.isEmpty())
					{
						String first = deckPath.get(0);
						// A first part equal to the root deck name is dropped, since mainDeckId
						// already stands for it.
						if (first.toLowerCase(Locale.ROOT).equals(deckName.toLowerCase(Locale.ROOT)))
							relativePath = deckPath.subList(1, deckPath.size());
					}

					ArrayList<String> pathPrefix = new ArrayList<>();
					for (String part : relativePath)
					{
						pathPrefix.add(part);
						String pathKey = HtmlUtils.join("::", pathPrefix).toLowerCase(Locale.ROOT);
						Long deckId = deckIds.get(pathKey);
						if (deckId == null)
						{
							long newDeckId = addNoteCard(part, "", "", rootDeckId, tagIds, null);
							deckId = newDeckId;
							deckIds.put(pathKey, deckId);
							addChildDeck(parentId, newDeckId, null);
						}
						parentId = deckId;
					}

					// Same trimming again; the first remaining part becomes the folder tag of the
					// card.
					ArrayList<String> folderPath = splitDeckPath(sourceDeckName);
					List<String> noteFolderParts = folderPath;
					if (!folderPath.isEmpty())
					{
						String first = folderPath.get(0);
						if (first.toLowerCase(Locale.ROOT).equals(deckName.toLowerCase(Locale.ROOT)))
							noteFolderParts = folderPath.subList(1, folderPath.size());
					}

					// Fields counted as used are left out of the details page.
					HashSet<Integer> usedFields = new HashSet<>();
					for (int idx = 0; idx < fieldNames.size(); ++idx)
						if (ignoredFieldNames.contains(fieldNames.get(idx).toLowerCase(Locale.ROOT)))
							usedFields.add(idx);

					List<Integer> clozeNumberList = new ArrayList<>();
					String typeName = noteType.name.toLowerCase(Locale.ROOT);

					ArrayList<String> lowerAllFieldNames = new ArrayList<>();
					for (String fieldName : fieldNames)
						lowerAllFieldNames.add(fieldName.toLowerCase(Locale.ROOT));

					// fields named like the card templates are asked one by one
					ArrayList<Integer> maskFieldIndices = new ArrayList<>();
					// Only templates whose names match a field count, each found field once per
					// template.
					for (String tplName : cardTypes)
					{
						int idx = lowerAllFieldNames.indexOf(tplName.toLowerCase(Locale.ROOT));
						if (idx >= 0)
							maskFieldIndices.add(idx);
					}

					// Two or more such fields send the note to the field-parts path unless it is a
					// cloze type.
					boolean isOcclusion = maskFieldIndices.size() >= 2 && !noteType.isCloze;

					// derive card content from notetype and field roles
					String cardFront;
					String backHTML;
					String cardBack = "";
					String frontField = "";
					String leadHtml = null;
					String clozeHeader = null;
					ArrayList<Integer> resolvedClozeOrder = null;
					// Present only for note types whose roles inferFieldRoles found.
					FieldRoles roles = rolesByType.get(note.noteTypeId);

					if (melodyData != null)
					{
						++stats[STAT_MELODIES];

						// A melody is sung when the type name does not mention rhythm and the
						// score flags degrees; otherwise only the rhythm is asked.
						boolean perform = !typeName.contains("rhythm") && MusicScore.hasFlag(melodyData, "degrees");

						String heading = texts.get(perform ? "sing" : "rhythm");
						cardFront = heading;

						// The stage label is shown only when a field named stageid has text.
						int stageIdx = indexOfIgnoreCase(fieldNames, "stageid");
						String stageLabel = stageIdx >= 0 ? HtmlUtils.toPlainText(getOrEmpty(fieldValues, stageIdx)) : "";

						leadHtml = "<html><div>" + HtmlUtils.htmlEscape(heading)
							+ "</div>" + MusicScore.renderStaff(melodyData) + "</html>";

						String rhythmText = MusicScore.getRhythmText(melodyData);

						JSONArray degrees = melodyData.optJSONArray("degrees");
						ArrayList<String> degreeStrings = new ArrayList<>();
						if (degrees != null)
							for (int idx = 0; idx < degrees.length(); ++idx)
								degreeStrings.add(String.valueOf(degrees.opt(idx)));

						String answerDegreeText = HtmlUtils.join(" ", degreeStrings);

						// Rhythm answers show the rhythm with a legend; sung answers show scale
						// degrees, note names and the raw degree list when present.
						if (!perform)
							backHTML = MusicScore.getRhythmHtml(melodyData) + "<br><span style=\"font-size:0.8em;color:#777\">"
								+ HtmlUtils.htmlEscape(texts.get("legend")) + "</span>";
						else
						{
							backHTML = "<b>" + HtmlUtils.htmlEscape(MusicScore.getScaleDegrees(melodyData))
								+ "</b><br>" + HtmlUtils.htmlEscape(MusicScore.getNoteNames(melodyData));
							if (!answerDegreeText.isEmpty())
								backHTML += "<br><span style=\"font-size:0.8em;color:#777\">"
									+ HtmlUtils.htmlEscape(texts.get("degrees")) + ": "
									+ HtmlUtils.htmlEscape(answerDegreeText) + "</span>";
						}

						// Rows with an empty value are dropped when the page is built.
						ArrayList<String[]> metaRows = new ArrayList<>();
						metaRows.add(new String[]{texts.get("key"),
							melodyData.optString("key", "") + " " + melodyData.optString("mode", "").replace("_", " ")});
						metaRows.add(new String[]{texts.get("time"), melodyData.optString("timeSig", "")});
						metaRows.add(new String[]{texts.get("clef"), melodyData.optString("clef", "")});

						JSONObject supports = melodyData.optJSONObject("supports");
						if (supports == null)
							supports = new JSONObject();

						if (perform)
						{
							metaRows.add(new String[]{texts.get("tonic"), supports.optString("tonic", "")});
							metaRows.add(new String[]{texts.get("first"), supports.optString("firstNote", "")});
							metaRows.add(new String[]{texts.get("notes"), MusicScore.getNoteNames(melodyData)});
						}

						metaRows.add(new String[]{texts.get("count"), rhythmText});
						if (!stageLabel.isEmpty())
							metaRows.add(new String[]{"Stage", stageLabel});

						StringBuilder metaBuilder = new StringBuilder();
						for (String[] row : metaRows)
							if (!row[1].isEmpty())
								metaBuilder.append("<p><b>").append(HtmlUtils.htmlEscape(row[0])).append(":</b> ")
									.append(HtmlUtils.htmlEscape(row[1])).append("</p>");

						// The audio notice always ends the page; the later cardBack assignment
						// skips melody notes so this page is kept.
						cardBack = metaBuilder.append("<p><i>")
							.append(HtmlUtils.htmlEscape(texts.get("audio"))).append("</i></p>").toString();

						// Every field counts as used, so melody cards get no details page.
						for (int idx = 0; idx < fieldValues.size(); ++idx)
							usedFields.add(idx);
					}
					else if (typeName.contains("occlusion") || typeName.contains("bildverdeckung"))
					{
						++stats[STAT_OCCLUSION];

						// Each lookup tries its candidate names in order; missing fields give -1,
						// which getOrEmpty turns into "".
						int headerIdx = indexOfIgnoreCase(fieldNames, "header", "kopfzeile", "titel", "title");
						int imageIdx = indexOfIgnoreCase(fieldNames, "image", "bild");
						int maskIdx = indexOfIgnoreCase(fieldNames, "question mask", "fragemaske", "mask", "masks");
						int answerMaskIdx = indexOfIgnoreCase(fieldNames, "answer mask", "antwortmaske");
						int backExtraIdx = indexOfIgnoreCase(fieldNames, "remarks", "anmerkungen", "back extra",
							"kommentar", "comments");
						int extra1Idx = indexOfIgnoreCase(fieldNames, "extra 1", "extra1");
						int extra2Idx = indexOfIgnoreCase(fieldNames, "extra 2", "extra2");
						int footerIdx = indexOfIgnoreCase(fieldNames, "footer", "fußzeile");

						String header = headerIdx >= 0 ? HtmlUtils.toPlainText(getOrEmpty(fieldValues, headerIdx)) : "";
						// Without a header the title is numbered by the occlusion count so far,
						// e.g. the third such note becomes "Image Occlusion 3".
						clozeHeader = !header.isEmpty()
							? header
							: "Image Occlusion " + stats[STAT_OCCLUSION];
						String title = !header.isEmpty() ? header : clozeHeader;

						String mainImage = imageIdx >= 0 ? getOrEmpty(fieldValues, imageIdx) : "";
						String mask = maskIdx >= 0 ? getOrEmpty(fieldValues, maskIdx) : "";
						String answerMask = answerMaskIdx >= 0 ? getOrEmpty(fieldValues, answerMaskIdx) : "";

						// With a question mask the mask is drawn over the image; without one the
						// image is only inlined at up to 800 pixels.
						String questionImage = !mask.isEmpty()
							? mediaCache.buildImageHtml(mainImage, mask, null)
							: mediaCache.replaceImgSrcs(800, mainImage);

						// The revealed image is built only when some mask exists, from the answer
						// mask with the question mask passed along.
						String answerHTML = (answerMask.isEmpty() && mask.isEmpty())
							? ""
							: mediaCache.buildImageHtml(mainImage, answerMask, mask);

						ArrayList<String> parts = new ArrayList<>();
						// Remarks with text take the answer; the extra fields are used only when
						// there are no remarks.
						String descriptionText = backExtraIdx >= 0 && HtmlUtils.hasContent(getOrEmpty(fieldValues, backExtraIdx))
							? HtmlUtils.toPlainText(getOrEmpty(fieldValues, backExtraIdx))
							: "";

						if (!descriptionText.isEmpty())
						{
							parts.add(getOrEmpty(fieldValues, backExtraIdx));
							usedFields.add(backExtraIdx);

							// extra texts already contained in the remarks are not repeated
							for (int partIdx : new int[]{extra1Idx, extra2Idx})
							{
								// An extra whose text already appears in the remarks is marked
								// used, so it is not repeated among the details.
								String text = HtmlUtils.toPlainText(getOrEmpty(fieldValues, partIdx));
								if (partIdx >= 0 && !text.isEmpty() && descriptionText.contains(text))
									usedFields.add(partIdx);
							}
						}
						else
						{
							if (extra1Idx >= 0 && HtmlUtils.hasContent(getOrEmpty(fieldValues, extra1Idx)))
							{
								parts.add("<b>" + getOrEmpty(fieldValues, extra1Idx) + "</b>");
								usedFields.add(extra1Idx);
							}
							if (extra2Idx >= 0 && HtmlUtils.hasContent(getOrEmpty(fieldValues, extra2Idx)))
							{
								parts.add(getOrEmpty(fieldValues, extra2Idx));
								usedFields.add(extra2Idx);
							}
						}

						// An answer is never empty: the header, or the localized revealed text,
						// stands in.
						if (parts.isEmpty())
							parts.add(HtmlUtils.htmlEscape(!header.isEmpty() ? header : texts.get("occlusion_answer")));

						// The label beside the header comes from extra 1, else from the first line
						// of the remarks summarized to 45 characters.
						String extra1Plain = extra1Idx >= 0 && !HtmlUtils.toPlainText(getOrEmpty(fieldValues, extra1Idx)).isEmpty()
							? HtmlUtils.toPlainText(getOrEmpty(fieldValues, extra1Idx))
							: "";

						if (extra1Plain.isEmpty() && backExtraIdx >= 0)
							extra1Plain = HtmlUtils.summarize(45, HtmlUtils.toPlainText(
								Pattern.compile("<br\\s*/?>|</p>|</div>|\\n", Pattern.CASE_INSENSITIVE)
									.split(getOrEmpty(fieldValues, backExtraIdx), -1)[0]));

						String labelHtml = !extra1Plain.isEmpty()
							? "<span class=\"kbb-io-node-label\"> · " + HtmlUtils.htmlEscape(extra1Plain) + "</span>"
							: "";

						// The html front holds the header and label, the question image, and the
						// footer when it has content.
						leadHtml = "<html>" + (!header.isEmpty() ? "<div>" + HtmlUtils.htmlEscape(header) + labelHtml + "</div>"
							: !labelHtml.isEmpty() ? "<div>" + labelHtml + "</div>" : "") + questionImage
							+ (footerIdx >= 0 && HtmlUtils.hasContent(getOrEmpty(fieldValues, footerIdx))
							? "<div style=\"font-size:0.85em;color:#666;margin-top:4px\">"
							+ getOrEmpty(fieldValues, footerIdx) + "</div>" : "") + "</html>";

						// The plain front joins header and label only when both exist; otherwise
						// it is the header or its numbered fallback.
						cardFront = !extra1Plain.isEmpty() && !header.isEmpty()
							? header + " · " + extra1Plain
							: title;

						backHTML = "<div>" + HtmlUtils.join("<br>", parts) + "</div>" + answerHTML;

						for (int idx : new int[]{headerIdx, imageIdx, maskIdx, answerMaskIdx, footerIdx})
							if (idx >= 0)
								usedFields.add(idx);
					}
					else if (noteType.isCloze
						|| HtmlUtils.allBlank(fieldValues.subList(0, Math.min(1, fieldValues.size()))))
					{
						// Also reached for non-cloze notes whose first field is blank.
						++stats[STAT_CLOZE];

						// A field named text is used, else the first field.
						int textIdx = indexOfIgnoreCase(fieldNames, "text");
						if (textIdx < 0)
							textIdx = 0;

						// The front is the text with cloze markers removed, while the back keeps
						// the text with the clozes replaced as ClozeCollector does, collecting
						// their numbers in order of appearance.
						cardFront = HtmlUtils.toPlainText(HtmlUtils.stripClozeMarkers(getOrEmpty(fieldValues, textIdx)));

						String full = getOrEmpty(fieldValues, textIdx);
						HtmlUtils.ClozeNameList clozeNumbers = new HtmlUtils.ClozeNameList();
						backHTML = HtmlUtils.replaceMatches(HtmlUtils.clozePattern, full, new ClozeCollector(clozeNumbers));
						usedFields.add(textIdx);
						clozeNumberList = clozeNumbers.numbers;
					}
					else if (isOcclusion)
					{
						++stats[STAT_FIELD_PARTS];

						// The field just before the first part field serves as title, or field 0
						// when the parts start at 0.
						int firstPart = Collections.min(maskFieldIndices);
						int titleIdx = firstPart > 0 ? firstPart - 1 : 0;
						cardFront = HtmlUtils.toPlainText(getOrEmpty(fieldValues, titleIdx));

						// Parts without content are left out of the back.
						ArrayList<String> lines = new ArrayList<>();
						for (int idx : maskFieldIndices)
							if (HtmlUtils.hasContent(getOrEmpty(fieldValues, idx)))
								lines.add("<b>" + HtmlUtils.htmlEscape(fieldNames.get(idx)) + ":</b> "
									+ getOrEmpty(fieldValues, idx));

						backHTML = HtmlUtils.join("<br>", lines);
						usedFields.add(titleIdx);
						usedFields.addAll(maskFieldIndices);
					}
					else if (roles != null && !HtmlUtils.toPlainText(getOrEmpty(fieldValues, roles.question)).isEmpty())
					{
						// standard note type with identified question/answer roles
						++stats[STAT_PROFILE];

						// The question text is non-empty here, which the branch condition
						// requires.
						ArrayList<Integer> imageFields = roles.answerImages;

						cardFront = HtmlUtils.toPlainText(getOrEmpty(fieldValues, roles.question));

						StringBuilder imagesBuilder = new StringBuilder();
						for (int idx : imageFields)
							if (HtmlUtils.hasContent(getOrEmpty(fieldValues, idx)))
								imagesBuilder.append(mediaCache.replaceImgSrcs(360, getOrEmpty(fieldValues, idx)));

						// Media fields become thumbnails of at most 100 pixels next to the
						// summarized question; without any, the plain front is used.
						leadHtml = imagesBuilder.length() > 0
							? "<html><div>" + HtmlUtils.htmlEscape(HtmlUtils.summarize(90, cardFront)) + "</div><div>"
							+ scaleImageTag(100, imagesBuilder.toString()) + "</div></html>"
							: null;

						// A non-null order marks this path later, when learning state is mapped to
						// facts.
						resolvedClozeOrder = new ArrayList<>();
						backHTML = buildOcclusionFacts(roles, fieldNames, fieldValues, resolvedClozeOrder);

						usedFields.add(roles.question);
						usedFields.add(roles.answer);
						usedFields.addAll(roles.headerContext);
						usedFields.addAll(imageFields);
					}
					else
					{
						// The back-named field is used only when it has content; otherwise the
						// first later field with content that is not an ignored one.
						int answerIdx = indexOfIgnoreCase(fieldNames, backFieldNames);
						if (answerIdx < 0 || !HtmlUtils.hasContent(getOrEmpty(fieldValues, answerIdx)))
						{
							answerIdx = -1;
							for (int idx = 1; idx < fieldValues.size(); ++idx)
							{
								if (!usedFields.contains(idx) && HtmlUtils.hasContent(fieldValues.get(idx)))
								{
									answerIdx = idx;
									break;
								}
							}
						}

						// Field 0 is always the front on this path.
						cardFront = HtmlUtils.toPlainText(getOrEmpty(fieldValues, 0));
						backHTML = answerIdx >= 0 ? getOrEmpty(fieldValues, answerIdx) : "";
						usedFields.add(0);
						if (answerIdx >= 0)
							usedFields.add(answerIdx);

						// a media-only first field is a picture question, not a topic
						if (getOrEmpty(fieldValues, 0).toLowerCase(Locale.ROOT).contains("<img"))
						{
							leadHtml = "<html>" + scaleImageTag(160, mediaCache.replaceImgSrcs(960, getOrEmpty(fieldValues, 0)))
								+ "</html>";

							// An image-only front gets a name from another field, so the card can
							// be found by text.
							if (cardFront.isEmpty())
							{
								++stats[STAT_MEDIA_ONLY];
								// a short text of another field names the picture
								for (int idx = 0; idx < fieldValues.size(); ++idx)
								{
									String plain = HtmlUtils.toPlainText(fieldValues.get(idx));
									if (idx != 0 && idx != answerIdx && !plain.isEmpty())
									{
										String words = HtmlUtils.toPlainText(fieldValues.get(idx));
										// The first other field with at most eight words names the
										// picture, summarized to 60 characters.
										if ((words.isEmpty() ? 0 : words.split("\\s+").length) <= 8)
										{
											cardFront = HtmlUtils.summarize(60, plain);
											break;
										}
									}
								}
							}
						}
						else
							frontField = getOrEmpty(fieldValues, 0);
					}

					// Notes with neither front text nor back content are counted and skipped.
					if (cardFront.isEmpty() && !HtmlUtils.hasContent(backHTML))
					{
						++stats[STAT_EMPTY];
						return;
					}

					// Fronts ending in a question mark may be longer before they are cut.
					int frontMax = cardFront.endsWith("?") ? CHAR_LIMIT_QUESTION : CHAR_LIMIT_DEFAULT;

					// remaining fields are attached as an html page
					StringBuilder details = new StringBuilder();
					// The raw first field is repeated on the details page only when the front
					// would be cut or when escaping the plain front does not give the field back,
					// meaning it held markup.
					if (!frontField.isEmpty())
					{
						if (cardFront.codePointCount(0, cardFront.length()) > frontMax
							|| !frontField.equals(HtmlUtils.htmlEscape(cardFront)))
						{
							details.append(formatField(fieldNames.get(0), frontField));
						}
					}

					for (int idx = 0; idx < fieldValues.size(); ++idx)
						if (!usedFields.contains(idx) && HtmlUtils.hasContent(fieldValues.get(idx)))
							details.append(formatField(fieldNames.get(idx), fieldValues.get(idx)));

					// Images on the details page are inlined at up to 700 pixels.
					String indexingText = details.length() > 0 ? mediaCache.replaceImgSrcs(700, details.toString()) : "";

					if (melodyData == null)
						cardBack = indexingText;

					String answerHtml = mediaCache.replaceImgSrcs(360, backHTML);

					// Tags already represented by the note's groups are skipped, and the rest go
					// through the display-name map, where null or empty names are dropped.
					ArrayList<Long> cardTagIds = new ArrayList<>();
					Set<String> groupTags = cardGroupSetsByNote.get(note.id);
					for (String tagName : note.tags)
					{
						if (groupTags != null && groupTags.contains(tagName))
							continue;

						String renamed = tagSubtreeCounts.get(tagName);
						if (renamed != null && !renamed.isEmpty())
							cardTagIds.add(getTagId(renamed));
					}

					// Without a deck path below the root the card is typed -1.
					long folderId = !noteFolderParts.isEmpty() ? getTagId(noteFolderParts.get(0)) : -1L;

					// tag groups of a large deck are created once per deck
					Long cardDeckId = !cardGroup.isEmpty() ? cardGroup.get(0).deckId : null;
					// parentId is the deck item of this deck, so all cluster paths of the deck are
					// created under it once, when its first note arrives.
					if (!processedDecks.contains(cardDeckId))
					{
						processedDecks.add(cardDeckId);
						List<List<ClusterTree.ClusterLabel>> hierarchyNodes = groupsByNote.get(cardDeckId);
						if (hierarchyNodes != null)
							for (List<ClusterTree.ClusterLabel> nodePath : hierarchyNodes)
								createOutlineNodes(parentId, cardDeckId, nodePath);
					}

					// Notes outside large decks get an empty path, which places them directly
					// under the deck item.
					List<ClusterTree.ClusterLabel> groupPath = cardGroupsByNote.get(note.id);
					if (groupPath == null)
						groupPath = new ArrayList<>();

					long outlineId = createOutlineNodes(parentId, cardDeckId, groupPath);

					// Builds the same key as the counting loop, since an empty path and a missing
					// one give the same key; notes without cards get "null", never counted, so
					// they get no buckets.
					String countKey = makeGroupKey(cardDeckId, groupPath);
					Integer seen = nextAnswerIndexByKey.get(countKey);
					if (seen == null)
						seen = 0;

					nextAnswerIndexByKey.put(countKey, seen + 1);

					Integer total = totalCardsByKey.get(countKey);
					int answerIndex = seen;
					int totalCount = total != null ? total : 0;

					// The title of whichever card first creates a bucket labels that bucket.
					long targetId = createLargeDeckGroup(outlineId, countKey, answerIndex, totalCount,
						clozeHeader != null ? clozeHeader : cardFront);

					long noteId;
					// With an html front, the plain front becomes the search text.
					if (leadHtml != null)
						noteId = addNoteCard(leadHtml, answerHtml, cardBack, folderId, cardTagIds, cardFront);
					else
					{
						String title = HtmlUtils.summarize(frontMax, cardFront);
						noteId = addNoteCard(title.isEmpty() ? "(no text)" : title, answerHtml, cardBack, folderId,
							cardTagIds, null);
					}

					addChildDeck(targetId, noteId, null);

					++stats[STAT_CARDS];

					// Field-parts notes keep their learning state on relations to shared text
					// items rather than on the card.
					if (isOcclusion)
					{
						// one shared item per distinct field text and field name
						HashMap<Integer, Long> imagePartIds = new HashMap<>();
						for (Integer idx : maskFieldIndices)
						{
							String summary = HtmlUtils.summarize(90, HtmlUtils.toPlainText(getOrEmpty(fieldValues, idx)));

							if (!summary.isEmpty())
							{
								// The field name becomes a tag, so equal texts in different fields
								// stay separate items.
								long descFolderId = getTagId(fieldNames.get(idx));
								String fieldKey = summary.toLowerCase(Locale.ROOT) + "|" + descFolderId;

								Long descId = fieldCache.get(fieldKey);
								if (descId == null)
								{
									descId = addNoteCard(summary, "", "", descFolderId, new ArrayList<Long>(), null);
									fieldCache.put(fieldKey, descId);
								}

								// The relation carries the field name and is remembered per field
								// index.
								imagePartIds.put(idx, addChildDeck(noteId, descId, fieldNames.get(idx)));
							}
						}

						// Card ord picks the template, whose name leads back to the field; cards
						// whose field had no text have no relation and get no state.
						for (ZstdCollectionReader.Card card : cardGroup)
						{
							if (card.ord < cardTypes.size())
							{
								int partRef = lowerAllFieldNames.indexOf(cardTypes.get(card.ord).toLowerCase(Locale.ROOT));
								Object[] values = computeProgressValues(card, collection.created);
								if (imagePartIds.containsKey(partRef) && values != null)
								{
									insertNewLearnProgress(imagePartIds.get(partRef), values);
									++stats[STAT_WITH_STATE];
								}
							}
						}
					}
					else
					{
						boolean created;
						// Only profile notes whose templates split the answer take this path.
						if (resolvedClozeOrder != null && rolesByType.get(note.noteTypeId).occlusionCloze)
						{
							// cards asking a context fact learn that fact, the others the whole item
							FieldRoles cardRoles = rolesByType.get(note.noteTypeId);
							// Keyed by "type:direction", so several cards asking the same fact
							// keep only the state with the highest stability.
							HashMap<String, Object[]> bestByCard = new HashMap<>();
							HashMap<String, int[]> targetByCard = new HashMap<>();
							for (ZstdCollectionReader.Card card : cardGroup)
							{
								// A card learns the first of its answer fields that became a fact;
								// its position in resolvedClozeOrder is the direction, zero-based
								// while the visible numbers start at 1.
								List<Integer> targets = card.ord < cardRoles.cardAnswerFields.size()
									? cardRoles.cardAnswerFields.get(card.ord)
									: new ArrayList<Integer>();
								int position = -1;
								for (Integer idx : targets)
									if (resolvedClozeOrder.contains(idx))
									{
										position = resolvedClozeOrder.indexOf(idx);
										break;
									}

								int[] progressKey = position >= 0 ? new int[]{LEARN_TARGET_COVERAGE, position}
									: new int[]{LEARN_TARGET_ITEM, 0};
								String progressName = progressKey[0] + ":" + progressKey[1];
								targetByCard.put(progressName, progressKey);
								learnTargetsByCard.put(card.id, new Object[]{noteId, progressKey[0], progressKey[1]});

								Object[] values = computeProgressValues(card, collection.created);
								if (values != null && (!bestByCard.containsKey(progressName)
									|| (Double)values[1] > (Double)bestByCard.get(progressName)[1]))
									bestByCard.put(progressName, values);
							}

							// Only keys with a studied card produce a LearnProgress row.
							created = false;
							for (Map.Entry<String, Object[]> entry : bestByCard.entrySet())
							{
								int[] progressKey = targetByCard.get(entry.getKey());
								insertLearnProgress(noteId, progressKey[0], progressKey[1], entry.getValue());
								created = true;
							}
						}
						else if (!clozeNumberList.isEmpty())
						{
							// card n asks cloze number n
							List<Integer> definitions = clozeNumberList.subList(0, Math.min(9, clozeNumberList.size()));
							created = false;
							for (ZstdCollectionReader.Card card : cardGroup)
							{
								// Card ord 0 asks cloze 1; only the first nine cloze numbers
								// listed get learning state.
								int ord = card.ord + 1;
								if (definitions.contains(ord))
								{
									// The direction is the position of the number in order of
									// appearance: clozes appearing as c2, c1 give [2, 1], so the
									// card for c1 gets position 1.
									int position = clozeNumberList.indexOf(ord);
									learnTargetsByCard.put(card.id, new Object[]{noteId, LEARN_TARGET_COVERAGE, position});
									Object[] values = computeProgressValues(card, collection.created);
									if (values != null)
									{
										insertLearnProgress(noteId, LEARN_TARGET_COVERAGE, position, values);
										created = true;
									}
								}
							}
						}
						else
						{
							// the best learned card stands for the whole item
							Object[] bestOverall = null;
							// Every card maps to the whole item, so its review log is kept even if
							// it has no state itself.
							for (ZstdCollectionReader.Card card : cardGroup)
							{
								learnTargetsByCard.put(card.id, new Object[]{noteId, LEARN_TARGET_ITEM, LEARN_TARGET_ITEM});
								Object[] values = computeProgressValues(card, collection.created);
								if (values != null && (bestOverall == null
									|| (Double)values[1] > (Double)bestOverall[1]))
									bestOverall = values;
							}

							if (bestOverall != null)
							{
								insertLearnProgress(noteId, LEARN_TARGET_ITEM, LEARN_TARGET_ITEM, bestOverall);
								created = true;
							}
							else
								created = false;
						}

						// A note counts once however many rows were written.
						if (created)
							++stats[STAT_WITH_STATE];
					}
				}
			});

			// Marks the conversion as complete before the review log is written.
			progress.reportProgress(totalNotes, totalNotes);

			final ReviewWriter reviewWriter = new ReviewWriter()
			{
				@Override
				public void accept(ZstdCollectionReader.RevLog row)
				{
					// Rows of cards that were skipped, on field-parts notes or without a mapped
					// target are dropped.
					Object[] position = learnTargetsByCard.get(row.cardId);
					if (position == null)
						return;

					Long targetId = (Long)position[0];
					Integer cardType = (Integer)position[1];
					Integer direction = (Integer)position[2];
					int type = row.type;
					// Maps log types 0 to 0 and 2 to 3; every other type becomes 2.
					int state = type != 0 ? (type != 1 && type == 2 ? 3 : 2) : 0;

					// Negative intervals become 0.
					long ivl = row.interval;
					if (ivl <= 0L)
						ivl = 0L;

					long factor = row.factor;
					// Same factor-to-difficulty mapping as computeProgressValues.
					double diff = Math.max(1.0,
						Math.min(10.0, 10.0 - ((factor == 0L ? 2500L : factor) / 1000.0 - 1.3) * 5.0));

					// The rating is clamped to 1..4, due is interval days after the review id,
					// stability is at least 0.5, elapsed days is the last interval but at least 0,
					// and review time is capped at 600,000 ms.
					database.execStatement("INSERT INTO ReviewLog VALUES(NULL,?,0,?,?,?,?,?,?,?,?,?,?,?,?)",
						defaultUserId, targetId, cardType, direction,
						Math.max(1, Math.min(4, row.ease)), state, 86400000L * ivl + row.id,
						Math.max(0.5, ivl), roundTo(4, diff),
						Math.max(0L, row.lastInterval), ivl,
						Math.max(0L, Math.min(row.time, 600000L)), row.id);
					++reviewLogCount;
				}
			};

			// A collection without a readable review log leaves the cursor null and writes no
			// rows.
			Cursor revlogCursor = null;
			try
			{
				revlogCursor = collection.database.rawQuery("SELECT id, cid, ease, ivl, lastIvl, factor, time, type FROM revlog ORDER BY id",
					null);
			}
			catch (Throwable ignored)
			{
			}

			if (revlogCursor != null)
			{
				try
				{
					// Rows come in ascending id order, so the log is inserted chronologically.
					while (revlogCursor.moveToNext())
					{
						ZstdCollectionReader.RevLog row = new ZstdCollectionReader.RevLog();
						row.id = revlogCursor.getLong(0);
						row.cardId = revlogCursor.getLong(1);
						row.ease = revlogCursor.getInt(2);
						row.interval = revlogCursor.getLong(3);
						row.lastInterval = revlogCursor.getLong(4);
						row.factor = revlogCursor.getLong(5);
						row.time = revlogCursor.getLong(6);
						row.type = revlogCursor.getInt(7);
						reviewWriter.accept(row);
					}
				}
				finally
				{
					revlogCursor.close();
				}
			}

			// Each item that took part in a relation has its relations renumbered once, after all
			// inserts.
			for (Long deckId : pendingDeckIds)
				database.renumberRelations(deckId);

			// Applies a fixed set of import settings to the target database.
			if (convertProgress)
			{
				JSONObject importSettings = new JSONObject();
				importSettings.put("dl", 1);
				importSettings.put("iex", 0);
				importSettings.put("lcp", "anki");
				SettingsStore.applyImportSettings(database, importSettings);
			}

			// Reports inlined, oversized and missing media, then the learning counts and the
			// melody and profile counts when any occurred.
			messages.add("Media embedded: " + mediaCache.inlinedCount
				+ ", skipped as too large: " + mediaCache.oversizedCount
				+ ", missing: " + mediaCache.failedCount + ".");
			messages.add("Learning state: " + learnStateCount + " cards, review log: " + reviewLogCount + " entries.");
			if (stats[STAT_MELODIES] > 0 || stats[STAT_MELODIES_PLAIN] > 0)
				messages.add("Melodies drawn as staff: " + stats[STAT_MELODIES]
					+ "; left out because they need the recordings: " + stats[STAT_MELODIES_PLAIN] + ".");
			if (stats[STAT_PROFILE] > 0 || stats[STAT_MEDIA_ONLY] > 0)
				messages.add("Profile notes (no back field): " + stats[STAT_PROFILE]
					+ "; image only on the front (asked as picture question): " + stats[STAT_MEDIA_ONLY] + ".");

			// The whole summary goes to the Android log.
			Log.i("AnkiImporter", HtmlUtils.join("\n", messages));
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Streams the chosen source into the target file in 64 KiB blocks; a null stream from the
	 * resolver is reported as a missing collection.
	 */
	private void copySourceToFile(File target, ProgressSink progress) throws Exception
	{
		String sourceName = source.name;

		ContentResolver resolver = context.getContentResolver();
		InputStream input = resolver.openInputStream(source.uri);
		if (input == null)
			throw new ImportException(context.getString(STRING_ANKI_NO_COLLECTION));

		OutputStream output = new FileOutputStream(target);
		try
		{
			byte[] buffer = new byte[65536];
			int written = 0;
			while (true)
			{
				int len = input.read(buffer);
				// A read of zero or fewer bytes ends the copy.
				if (len <= 0)
					break;

				output.write(buffer, 0, len);

				++written;
				// Every 64 blocks, about 4 MiB, the copy checks for cancellation and stops with
				// StorageFullException when less than 50 MiB stays free in the cache directory.
				if (written % 64 == 0)
				{
					progress.checkCancelled();
					if (cacheDir.getUsableSpace() < 50L * 1024 * 1024)
						throw new StorageFullException(-1L, sourceName);
				}
			}
		}
		finally
		{
			output.close();
			input.close();
		}
	}

	/**
	 * Android string resource ids of the two failure messages, passed to context.getString.
	 */
	private static final int STRING_ANKI_NO_COLLECTION = 2131624012;
	private static final int STRING_ANKI_NEEDS_ZSTD = 2131624013;

	/**
	 * Decks with more notes than this are split into tag groups.
	 */
	private static final int HIERARCHY_THRESHOLD = 25;
	/**
	 * Lower bound and share of all notes for a tag to be kept as a display tag.
	 */
	private static final int DECK_TAG_THRESHOLD_MIN = 3;
	private static final double DECK_TAG_THRESHOLD_RATIO = 0.005;
	/**
	 * Stored as the CardType of LearnProgress rows that learn one fact or cloze; LEARN_TARGET_ITEM
	 * marks a whole item and also serves as its direction.
	 */
	private static final int LEARN_TARGET_COVERAGE = 6;
	private static final int LEARN_TARGET_ITEM = 0;
	/**
	 * Front lengths in characters; questions ending in "?" may use the longer one.
	 */
	private static final int CHAR_LIMIT_DEFAULT = 90;
	private static final int CHAR_LIMIT_QUESTION = 220;
	/**
	 * Indices into the stats array of runImport; STAT_COUNT is its length.
	 */
	private static final int STAT_CARDS = 0;
	private static final int STAT_CLOZE = 1;
	private static final int STAT_OCCLUSION = 2;
	private static final int STAT_FIELD_PARTS = 3;
	private static final int STAT_WITH_STATE = 4;
	private static final int STAT_EMPTY = 5;
	private static final int STAT_MELODIES = 6;
	private static final int STAT_MELODIES_PLAIN = 7;
	private static final int STAT_PROFILE = 8;
	private static final int STAT_MEDIA_ONLY = 9;
	private static final int STAT_COUNT = 10;

	/**
	 * Creates an item with the given type, tags and front, returning its id; the same method
	 * creates cards and deck, outline and bucket items.
	 */
	public final long addNoteCard(String frontHTML, String backHTML, String indexHTML,
		long typeId, ArrayList<Long> tagIds, String clozeHeader)
	{
		String answer = backHTML;
		// A back that contains markup and is not already wrapped gets html tags; plain text stays
		// as it is.
		if (!backHTML.isEmpty() && htmlTagPattern.matcher(backHTML).find()
			&& !backHTML.toLowerCase(Locale.ROOT).startsWith("<html>"))
		{
			answer = "<html>" + backHTML + "</html>";
		}

		// Each item gets an id of "anki:" plus a random hex string.
		long itemId = database.insertItem(typeId, frontHTML, answer,
			"", "anki:" + HtmlTextUtils.randomHexId());
		// The header, when given, is indexed for search instead of the html front.
		database.updateSearchText(itemId, clozeHeader == null ? frontHTML : clozeHeader);

		// Duplicate tag ids are removed while keeping their order.
		if (!tagIds.isEmpty())
			database.replaceItemTemplates(itemId, new ArrayList<>(new LinkedHashSet<>(tagIds)));

		// A non-empty index page is stored as an html attachment together with its plain text.
		if (indexHTML != null && !indexHTML.isEmpty())
		{
			byte[] content;
			try
			{
				content = indexHTML.getBytes("UTF-8");
			}
			catch (Exception e)
			{
				content = indexHTML.getBytes();
			}

			long repositoryId = database.insertRepository(content, HtmlUtils.toPlainText(indexHTML),
				null, "html", "text/html", frontHTML, "");
			database.addItemAttachment(itemId, repositoryId, 0);
			return itemId;
		}

		return itemId;
	}

	public final long addChildDeck(long parentDeckId, long childItemId, String name)
	{
		// Links the child below the parent and records both ends for renumbering at the end of the
		// import.
		long relationId = database.insertRelation(parentDeckId, childItemId, -1L, name == null ? "" : name, "");
		pendingDeckIds.add(parentDeckId);
		pendingDeckIds.add(childItemId);
		return relationId;
	}

	/**
	 * Inserts numbered bucket items between a group with more than
	 * LARGE_THRESHOLD cards and its cards, as many levels deep as needed.
	 * Returns the parent id or the innermost bucket id for the card at the
	 * given index.
	 */
	public final long createLargeDeckGroup(long deckId, String groupKey, int thisIdx, int totalCount, String title)
	{
		// Up to 25 cards per group need no buckets.
		if (totalCount <= LARGE_THRESHOLD)
			return deckId;

		// Adds levels until 25^(depth+1) covers the total: 30 cards need one level, 700 need two,
		// since 625 < 700 ≤ 15,625.
		int depth = 1;
		while (Math.pow(LARGE_THRESHOLD, depth + 1) < totalCount)
			++depth;

		ArrayList<Integer> segments = new ArrayList<>();
		// Example: total 700, index 650: level 2 gives 650 / 625 = 1, level 1 gives 650 / 25 = 26,
		// taken modulo 25 to 1, so the card lands in bucket "2.2".
		for (int d = depth; d > 0; --d)
		{
			long seg = (long)thisIdx / (long)Math.pow(LARGE_THRESHOLD, d);
			// The top level is not reduced modulo 25, so it can exceed 25 buckets when the depth
			// is too shallow.
			if (d < depth)
				seg %= LARGE_THRESHOLD;

			segments.add((int)seg);

			// The key joins the group key with all segments so far, e.g. "42|1,1,", so each bucket
			// is created once per group.
			StringBuilder cacheKey = new StringBuilder(groupKey).append('|');
			ArrayList<String> oneIndexed = new ArrayList<>();
			for (int s : segments)
			{
				cacheKey.append(s).append(',');
				oneIndexed.add(String.valueOf(s + 1));
			}

			Long cached = outlineIdCache.get(cacheKey.toString());
			if (cached == null)
			{
				String label = HtmlUtils.summarize(40, title);
				// The format receives the one-based dotted number and the summarized title, with
				// "…" when the title is empty.
				String bucketTitle = String.format(Locale.ROOT, settings.groupNameFormat,
					HtmlUtils.join(".", oneIndexed),
					label.isEmpty() ? "…" : label);
				long bucketId = addNoteCard(bucketTitle, "", "", rootDeckId, tagIds, null);
				cached = bucketId;
				outlineIdCache.put(cacheKey.toString(), cached);
				addChildDeck(deckId, bucketId, null);
			}
			// The next level is placed under this bucket.
			deckId = cached;
		}

		return deckId;
	}

	/**
	 * Creates the outline nodes of a tag group path below the deck, each
	 * node once per deck, and returns the id of the innermost node.
	 */
	public final long createOutlineNodes(long deckId, Long noteTypeId, List<ClusterTree.ClusterLabel> groupKeys)
	{
		// The key starts from the deck id passed in, so equal group paths in different decks get
		// separate nodes.
		StringBuilder cacheKey = new StringBuilder("outline|").append(noteTypeId);
		for (ClusterTree.ClusterLabel node : groupKeys)
		{
			// Each prefix of the path is cached on its own, so paths sharing ancestors reuse them;
			// a cached node is returned without linking it under another parent.
			cacheKey.append('\u001e').append(node.key);
			Long cached = outlineIdCache.get(cacheKey.toString());
			if (cached == null)
			{
				long nodeId = addNoteCard(node.label, "", "", rootDeckId, tagIds, null);
				cached = nodeId;
				outlineIdCache.put(cacheKey.toString(), cached);
				addChildDeck(deckId, nodeId, null);
			}
			deckId = cached;
		}

		return deckId;
	}

	/**
	 * Most children a group holds before createLargeDeckGroup adds numbered buckets.
	 */
	private static final int LARGE_THRESHOLD = 25;

	/** Stores the learning state of a card for the given target. */
	public final void insertLearnProgress(long targetId, int cardType, int direction, Object[] progress)
	{
		// Target type 0 is an item; INSERT OR REPLACE lets a later row for the same user, target,
		// type and direction overwrite an earlier one.
		database.execStatement("INSERT OR REPLACE INTO LearnProgress VALUES(?,0,?,?,?,?,?,?,?,?,?,?,?)",
			defaultUserId, targetId, cardType, direction,
			progress[0], progress[1], progress[2], progress[3], progress[4], progress[5], progress[6], progress[7]);
		++learnStateCount;
	}

	/** Stores the learning state of a card for a relation target. */
	public final void insertNewLearnProgress(long targetId, Object[] progress)
	{
		// Target type 1 with card type 1 and direction 0 stores the state on a relation, used for
		// field-parts notes.
		database.execStatement("INSERT OR REPLACE INTO LearnProgress VALUES(?,1,?,1,0,?,?,?,?,?,?,?,?)",
			defaultUserId, targetId,
			progress[0], progress[1], progress[2], progress[3], progress[4], progress[5], progress[6], progress[7]);
		++learnStateCount;
	}

	/** Returns or creates a tag with the given name. */
	public final long getTagId(String name)
	{
		// Names differing only in case or surrounding whitespace share one tag; the first spelling
		// seen is the one created.
		String key = HtmlTextUtils.trimWhitespace(name).toLowerCase(Locale.ROOT);
		Long id = deckIdByName.get(key);
		if (id == null)
		{
			id = database.getOrCreateItemTemplate(name);
			deckIdByName.put(key, id);
		}

		return id;
	}

	/**
	 * The cast to T is erased, so the original throwable, checked or not, is rethrown without
	 * wrapping; the return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Each part is skipped when its field is null, so this can run after a failure at any stage of
	 * runImport.
	 */
	@Override
	public final void close()
	{
		ImageDataUriInliner cache = mediaCache;
		if (cache != null)
		{
			// Bitmaps are recycled before the map is cleared, freeing their pixel memory.
			LinkedHashMap<String, Bitmap> bitmaps = cache.bitmapCache;
			for (Bitmap bitmap : bitmaps.values())
				if (bitmap != null)
					bitmap.recycle();

			bitmaps.clear();
			cache.dataUriCache.clear();
			cache.dataUriCacheBytes = 0L;
		}

		ZstdCollectionReader reader = collection;
		if (reader != null)
		{
			// The database is closed and nulled so a second close does not close it again.
			if (reader.database != null)
			{
				reader.database.close();
				reader.database = null;
			}

			reader.noteTypes.clear();
			reader.deckNames.clear();
			// Errors while closing the zip file are ignored so the cache directory is still
			// deleted.
			try
			{
				reader.zipFile.close();
			}
			catch (Throwable ignored)
			{
			}
		}

		if (cacheDir != null)
			deleteRecursively(cacheDir);
	}
}
