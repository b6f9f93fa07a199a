/*
 * Builds an item graph from a Markdown vault in two passes over its file list. The first pass
 * turns each note into an HTML item, collects its tags and [[references]], and links it to its
 * folder item, creating folders up to the vault root on demand. The second pass resolves the
 * references through a lowercase name and path map into link or embed relations, or into
 * attachments for files that are not notes. Item ids touched by relations are gathered so each can
 * be renumbered at the end, and close releases the vault that runImport opened.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Imports a vault of Markdown notes: one item per note, per folder and for the vault, folders
 * contain their notes and folders, [[links]] and ![[embeds]] between notes become relations, an
 * embedded file that is not a note becomes an attachment, and tags become item templates.
 */
public final class NoteGraphImporter implements Importer {
    /**
     * Labels of the item and relation templates the import finds or creates.
     */
    public static final class ImportSettings {
        public String folderLabel;
        public String noteLabel;
        public String linksLabel;
        public String embedsLabel;
        public String containsLabel;
        public boolean titleAsInstruction;
    }

    /** [[target#heading|alias]]: group 1 is "!" for an embed, group 2 the target, group 3 the alias. */
    public static final Pattern referencePattern = Pattern.compile("(!?)\\[\\[([^\\[\\]|#^\\n]*)[^\\[\\]|\\n]*(?:\\|([^\\[\\]\\n]*))?\\]\\]");
    /** #tag after a space or at a line start; a heading's "# " is none. */
    public static final Pattern tagPattern = Pattern.compile("(?<!\\S)#([\\p{L}_][\\p{L}\\p{N}_/-]*)");
    /**
     * Front matter must open the file: a "---" line, then its body in group 1 up to the first
     * closing "---" line, so "---\ntags: a\n---\nText" gives "tags: a" and leaves "Text".
     */
    public static final Pattern frontMatterPattern = Pattern.compile("\\A---\\r?\\n(.*?)\\r?\\n---[ \\t]*(?:\\r?\\n|\\z)", Pattern.DOTALL);
    /** tags: [a, b], tags: a, b or a "- a" list below it; group 1 holds them. */
    public static final Pattern frontMatterTagsPattern = Pattern.compile("^tags:(.*(?:\\r?\\n[ \\t]*-.*)*)", Pattern.MULTILINE);

    public final Context context;
    public final ImportSource source;
    public final ImportSettings settings;
    public VaultSource vault;

    public NoteGraphImporter(Context context, ImportSource source, ImportSettings settings) {
        this.context = context;
        this.source = source;
        this.settings = settings;
    }

    @Override
    public void runImport(SqliteItemStore store, boolean convertProgress, ProgressSink progress) {
        try {
            // A total of 0 reports progress as unknown while the vault is opened and listed.
            progress.reportProgress(0, 0);
            File tempDir = new File(context.getCacheDir(), "import");
            tempDir.mkdirs();
            // A folder source type is read through DocumentVaultSource; any other type is opened
            // as a ZipVaultSource, which is given tempDir.
            vault = source.type == ImportSource.ImportSourceType.OBSIDIAN_FOLDER
                    ? new VaultSource.DocumentVaultSource(context, source.uri, source.name)
                    : new VaultSource.ZipVaultSource(context, source.uri, source.name, tempDir, progress);
            ArrayList<VaultSource.VaultEntry> files = vault.listFiles(progress);

            // [[…]] names a file by its path or its name, for notes also without ".md"
            HashMap<String, VaultSource.VaultEntry> byReference = new HashMap<>();
            for (VaultSource.VaultEntry file : files) {
                // Names go in first and the first file listed keeps a shared name; paths are put
                // afterwards and overwrite, so a root "Note.md" owns the key "note" even if
                // "a/Note.md" was listed first.
                for (String key : new String[]{file.name, noteName(file.name)}) {
                    if (!byReference.containsKey(key.toLowerCase(Locale.ROOT))) {
                        byReference.put(key.toLowerCase(Locale.ROOT), file);
                    }
                }
            }
            for (VaultSource.VaultEntry file : files) {
                byReference.put(file.path.toLowerCase(Locale.ROOT), file);
                byReference.put(noteName(file.path).toLowerCase(Locale.ROOT), file);
            }

            long folderType = store.getOrCreateItemTemplate(settings.folderLabel);
            long noteType = store.getOrCreateItemTemplate(settings.noteLabel);
            long containsType = store.getOrCreateRelationTemplate(settings.containsLabel);
            TreeSet<Long> relatedIds = new TreeSet<>();
            HashMap<String, Long> folderIds = new HashMap<>();
            // The vault root is the folder ""; it must be mapped before folderId runs, because
            // folderId's recursion stops there.
            folderIds.put("", addItem(store, folderType, vault.vaultName, "", ""));

            List<Extension> extensions = Collections.singletonList(StrikethroughExtension.create());
            Parser parser = Parser.builder().extensions(extensions).build();
            HtmlRenderer renderer = HtmlRenderer.builder().extensions(extensions).build();

            HashMap<String, Long> noteIds = new HashMap<>();
            HashMap<Long, ArrayList<String[]>> referencesByNote = new HashMap<>();
            for (int index = 0; index < files.size(); index++) {
                progress.checkCancelled();
                progress.reportProgress(index, files.size());
                VaultSource.VaultEntry file = files.get(index);
                // Only .md files become items here; other files are reached only through
                // references in the second pass.
                if (!isNote(file.name)) {
                    continue;
                }
                String text = new String(vault.readFile(file), StandardCharsets.UTF_8);
                ArrayList<String> tags = new ArrayList<>();
                Matcher frontMatter = frontMatterPattern.matcher(text);
                if (frontMatter.find()) {
                    Matcher tagList = frontMatterTagsPattern.matcher(frontMatter.group(1));
                    if (tagList.find()) {
                        // Splits on commas, brackets and newlines, then strips list dashes, quotes
                        // and "#": tags: ["a", b] gives "", "a" and "b"; a trailing \r goes with
                        // the trailing whitespace.
                        for (String tag : tagList.group(1).split("[,\\[\\]\\n]")) {
                            tags.add(tag.replaceAll("^\\s*-?\\s*[\"'#]*|[\"'\\s]*$", ""));
                        }
                    }
                    // The front matter is cut off before the body is scanned, so its lines are not
                    // read as #tags or references.
                    text = text.substring(frontMatter.end());
                }
                Matcher tag = tagPattern.matcher(text);
                while (tag.find()) {
                    tags.add(tag.group(1));
                }

                final ArrayList<String[]> references = new ArrayList<>();
                // Each match records {"!" or "", trimmed target}, with any #heading left out of
                // the target; a link is replaced by its alias or by the target's last path segment
                // without .md, an embed by nothing, so [[dir/Idea.md]] becomes Idea and
                // ![[pic.png]] vanishes.
                String markdown = HtmlUtils.replaceMatches(referencePattern, text, new HtmlUtils.MatchCallback() {
                    @Override
                    public String replace(Matcher matcher) {
                        references.add(new String[]{matcher.group(1), matcher.group(2).trim()});
                        // an embed is shown as its relation or attachment, a link as its text
                        String label = matcher.group(3) != null ? matcher.group(3) : matcher.group(2);
                        return matcher.group(1).isEmpty() ? noteName(label.substring(label.lastIndexOf('/') + 1)) : "";
                    }
                });
                long noteId = addItem(store, noteType, noteName(file.name),
                        "<html>" + renderer.render(parser.parse(markdown)) + "</html>", file.path);
                // Keyed by vault path, which the second pass uses to tell notes from other files.
                noteIds.put(file.path, noteId);
                referencesByNote.put(noteId, references);

                ArrayList<Long> tagIds = new ArrayList<>();
                for (String name : tags) {
                    long tagId = store.getOrCreateItemTemplate(name);
                    // A negative template id is skipped, and a repeated tag is kept once.
                    if (tagId >= 0L && !tagIds.contains(tagId)) {
                        tagIds.add(tagId);
                    }
                }
                // Skipped when no tag resolved, so an untagged note's templates are left as
                // inserted.
                if (!tagIds.isEmpty()) {
                    store.replaceItemTemplates(noteId, tagIds);
                }

                // The folder is the path minus the file name, keeping its trailing slash:
                // "a/b/Note.md" gives "a/b/", and a root note gives "".
                String folder = file.path.substring(0, file.path.length() - file.name.length());
                // seen is null because each note joins its folder only once.
                addRelation(store, folderId(store, folderType, containsType, folderIds, relatedIds, folder),
                        noteId, containsType, relatedIds, null);
            }

            long linksType = store.getOrCreateRelationTemplate(settings.linksLabel);
            long embedsType = store.getOrCreateRelationTemplate(settings.embedsLabel);
            // related holds "from|to|type" keys for note relations and "noteId|path" keys for
            // attachments, so a repeated reference adds nothing.
            HashSet<String> related = new HashSet<>();
            HashMap<String, Long> recordIds = new HashMap<>();
            for (VaultSource.VaultEntry file : files) {
                Long noteId = noteIds.get(file.path);
                if (noteId == null) {
                    continue;
                }
                progress.checkCancelled();
                int attachments = 0;
                // An unresolved target is skipped; any reference to a note, link or embed, becomes
                // a relation, and any reference to another file, with or without "!", becomes an
                // attachment.
                for (String[] reference : referencesByNote.get(noteId)) {
                    VaultSource.VaultEntry target = byReference.get(reference[1].toLowerCase(Locale.ROOT));
                    if (target == null) {
                        continue;
                    }
                    Long targetId = noteIds.get(target.path);
                    if (targetId != null) {
                        long type = reference[0].isEmpty() ? linksType : embedsType;
                        addRelation(store, noteId, targetId, type, relatedIds, related);
                    } else if (related.add(noteId + "|" + target.path)) {
                        // recordIds lets several notes share one stored record for the same file.
                        Long recordId = recordIds.get(target.path);
                        if (recordId == null) {
                            // The extension is the text after the last dot, or the whole name if
                            // it has no dot.
                            String extension = target.name.substring(target.name.lastIndexOf('.') + 1);
                            recordId = store.insertRepository(vault.readFile(target), null, null,
                                    extension.toLowerCase(Locale.ROOT), ImageDataUriInliner.mimeTypeOf(target.name),
                                    target.name, "");
                            recordIds.put(target.path, recordId);
                        }
                        // attachments numbers this note's attachments from 0 in reference order.
                        store.addItemAttachment(noteId, recordId, attachments++);
                    }
                }
            }

            // Each item that took part in a relation is renumbered once, in ascending id order.
            for (Long id : relatedIds) {
                store.renumberRelations(id);
            }
            progress.reportProgress(files.size(), files.size());
        } catch (Throwable thrown) {
            // Checked exceptions are rethrown unchanged without being declared.
            throw sneakyThrow(thrown);
        }
    }

    public static boolean isNote(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".md");
    }

    /** A note's name is its file name without ".md". */
    public static String noteName(String name) {
        // The suffix test ignores case, so "Note.MD" also gives "Note".
        return isNote(name) ? name.substring(0, name.length() - 3) : name;
    }

    public static long addItem(SqliteItemStore store, long type, String name, String description, String path) {
        // Passes the vault path behind a fixed prefix to insertItem and indexes the name for
        // search.
        long id = store.insertItem(type, name, description, "", "obsidian:" + path);
        store.updateSearchText(id, name);
        return id;
    }

    /** Adds a relation once per pair and type when seen is given. */
    public static void addRelation(SqliteItemStore store, long fromId, long toId, long type, TreeSet<Long> relatedIds,
                                   HashSet<String> seen) {
        // relatedIds gets both ends even when seen is null, so the final renumbering covers folder
        // relations too.
        if (seen == null || seen.add(fromId + "|" + toId + "|" + type)) {
            store.insertRelation(fromId, toId, type, "", "");
            relatedIds.add(fromId);
            relatedIds.add(toId);
        }
    }

    /** The item of a folder ("a/b/"), created with its parents on first use. */
    public long folderId(SqliteItemStore store, long folderType, long containsType, HashMap<String, Long> folderIds,
                         TreeSet<Long> relatedIds, String folder) {
        Long id = folderIds.get(folder);
        if (id == null) {
            // Finds the slash before the trailing one: "a/b/" gives parent "a/" and name "b", and
            // "a/" gives parent "" and name "a".
            String parent = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
            String name = folder.substring(parent.length(), folder.length() - 1);
            id = addItem(store, folderType, name, "", folder);
            // Stored before recursing, then the parent is looked up or created and made to contain
            // this folder.
            folderIds.put(folder, id);
            addRelation(store, folderId(store, folderType, containsType, folderIds, relatedIds, parent), id,
                    containsType, relatedIds, null);
        }
        return id;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void close() {
        // vault is null if runImport never got far enough to open it.
        if (vault != null) {
            vault.close();
        }
    }
}
