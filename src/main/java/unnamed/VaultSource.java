/*
 * Lists and reads the files of a vault held either in a storage access framework document tree or
 * in a zip archive, behind a common listFiles, readFile and close interface. listFiles returns
 * VaultEntry objects holding a relative path and an id. readFile takes such an entry back and
 * locates the bytes by its id, and both implementations read through readStream. The zip variant
 * copies the archive to a temporary file and keeps it open as a ZipFile until close.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Traversal over a vault's files. */
public abstract class VaultSource {

  /**
   * Folder names skipped at any depth by both implementations; files with these names are still
   * listed.
   */
  public static final HashSet<String> IGNORED_NAMES = new HashSet<>(Arrays.asList(".obsidian", ".trash", ".git", "node_modules", ".stfolder", "__MACOSX"));

  public static final class VaultEntry {
    public final String id;
    public final String name;
    public final String path;
    /**
     * name is the segment after the last '/', so "notes/daily/a.md" gives "a.md"; id is a document
     * id in the tree source and the raw entry name in the zip source.
     */
    public VaultEntry(String path, String id) {
      this.path = path;
      int slash = path.lastIndexOf('/');
      this.name = slash >= 0 ? path.substring(slash + 1) : path;
      this.id = id;
    }
  }

  /** Lists the vault's files. */
  public abstract ArrayList<VaultEntry> listFiles(ProgressSink stats) throws VisitException;

  /** Reads the bytes of one file. */
  public abstract byte[] readFile(VaultEntry entry) throws IOException;

  public void close() {}

  /**
   * raw is closed even if copying throws; the copy goes through ZstdCollectionReader.copyLimited
   * with 52428800 as its limit argument.
   */
  public static byte[] readStream(String name, InputStream raw) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ZstdCollectionReader.copyLimited(raw, out, 52428800L, name, null);
      return out.toByteArray();
    } finally {
      raw.close();
    }
  }

  /** Human-readable vault name; "Vault" when unknown. */
  public String vaultName = "Vault";

  /** SAF-backed vault: every file under the tree, at any depth, by Document id.
   * Ignored and hidden folders are skipped. */
  public static final class DocumentVaultSource extends VaultSource {
    public final ContentResolver resolver;
    public final Uri treeUri;

    public DocumentVaultSource(Context context, Uri treeUri, String name) {
      this.resolver = context.getContentResolver();
      this.treeUri = treeUri;
      this.vaultName = name == null || name.isEmpty() ? "Vault" : name;
    }

    @Override
    public ArrayList<VaultEntry> listFiles(ProgressSink stats) throws VisitException {
      ArrayList<VaultEntry> out = new ArrayList<>();
      // The walk starts at the tree's root document with an empty prefix, so top-level files get
      // bare names.
      listDocuments(DocumentsContract.getTreeDocumentId(treeUri), "", out, stats);
      return out;
    }

    @Override
    public byte[] readFile(VaultEntry entry) throws IOException {
      Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, entry.id);
      InputStream raw = resolver.openInputStream(uri);
      if (raw == null) throw new IOException("unreadable: " + entry.path);
      return readStream(entry.path, raw);
    }

    public void listDocuments(String parentId, String prefix, ArrayList<VaultEntry> out,
                              ProgressSink stats) throws VisitException {
      // Checked once per folder, before its children are queried.
      stats.checkCancelled();
      Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
      String[] projection = {
          DocumentsContract.Document.COLUMN_DOCUMENT_ID,
          DocumentsContract.Document.COLUMN_DISPLAY_NAME,
          DocumentsContract.Document.COLUMN_MIME_TYPE
      };
      ArrayList<String[]> directories = new ArrayList<>();
      try (Cursor cursor = resolver.query(childrenUri, projection, null, null, null)) {
        // A null cursor is treated as an empty folder.
        if (cursor == null) return;
        while (cursor.moveToNext()) {
          String id = cursor.getString(0);
          String name = cursor.getString(1);
          String mime = cursor.getString(2);
          if (id == null || name == null) continue;
          // Subfolders are walked only after the cursor closes, so one cursor is open at a time
          // and each folder's files come before its subfolders' contents.
          if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
            if (IGNORED_NAMES.contains(name) || name.startsWith(".")) continue;
            directories.add(new String[]{id, name});
          } else {
            // Files are kept whatever their name, hidden ones included; only folders are filtered.
            out.add(new VaultEntry(prefix + name, id));
          }
        }
      }
      for (String[] child : directories) {
        listDocuments(child[0], prefix + child[1] + "/", out, stats);
      }
    }
  }

  /** Zip vault: copied to a temporary file with a free-space check, then read entry by entry. */
  public static final class ZipVaultSource extends VaultSource {
    public final ZipFile zip;
    public String rootPrefix = "";

    public ZipVaultSource(Context context, Uri uri, String name, File tempDir, ProgressSink stats) throws IOException, VisitException {
      File unpacked = new File(tempDir, "vault.zip");
      InputStream in = context.getContentResolver().openInputStream(uri);
      if (in == null) throw new IOException("unreadable: " + uri);
      try (OutputStream out = new FileOutputStream(unpacked)) {
        byte[] buffer = new byte[1 << 16];
        int count, written = 0;
        while ((count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
          // written counts reads of up to 65536 bytes, so cancellation and free space are checked
          // every 64 reads. The copy stops with StorageFullException once usable space in tempDir
          // falls below 52428800 bytes.
          if (++written % 64 == 0) {
            stats.checkCancelled();
            if (tempDir.getUsableSpace() < 52428800L) throw new StorageFullException(-1L, name);
          }
        }
      } finally {
        in.close();
      }
      this.zip = new ZipFile(unpacked);
      String base = name == null ? "Vault" : name;
      // The extension is removed case-insensitively, so "Notes.ZIP" gives "Notes".
      if (base.toLowerCase(Locale.ROOT).endsWith(".zip")) base = base.substring(0, base.length() - 4);
      this.vaultName = base.isEmpty() ? "Vault" : base;
      // Zips often nest everything under a single root folder.
      String root = null;
      Enumeration<? extends ZipEntry> en = zip.entries();
      while (en.hasMoreElements()) {
        ZipEntry entry = en.nextElement();
        String entryName = entry.getName().replace('\\', '/');
        if (entryName.startsWith("__MACOSX/")) continue;
        int slash = entryName.indexOf('/');
        String first = slash >= 0 ? entryName.substring(0, slash) : null;
        // A common root exists only when every entry outside __MACOSX/ sits under the same first
        // folder. For "Vault/a.md" and "Vault/sub/b.md" the root is "Vault", while any top-level
        // file or second top folder clears it; an empty archive leaves it null.
        if (first == null || (root != null && !root.equals(first))) {
          root = null;
          break;
        }
        root = first;
      }
      if (root != null) {
        rootPrefix = root + "/";
        this.vaultName = root;
      }
    }

    @Override
    public ArrayList<VaultEntry> listFiles(ProgressSink stats) {
      ArrayList<VaultEntry> out = new ArrayList<>();
      Enumeration<? extends ZipEntry> en = zip.entries();
      while (en.hasMoreElements()) {
        ZipEntry entry = en.nextElement();
        if (entry.isDirectory()) continue;
        String name = entry.getName().replace('\\', '/');
        // Entries outside rootPrefix, such as __MACOSX/ items when a root was found, are dropped.
        if (!name.startsWith(rootPrefix)) continue;
        String relative = name.substring(rootPrefix.length());
        String[] parts = relative.split("/", -1);
        // Skip entries nested under a skipped folder; keep normal content folders and the file name itself.
        boolean skip = false;
        for (int index = 0; index < parts.length - 1; index++) {
          String part = parts[index];
          // Only folder segments are tested, so a hidden file name is kept; empty segments from a
          // double slash and ".." segments also cause a skip.
          if (IGNORED_NAMES.contains(part) || part.startsWith(".") || parts[index].isEmpty() || parts[index].equals("..")) {
            skip = true;
            break;
          }
        }
        if (skip) continue;
        // The id keeps the original entry name, backslashes included, so readFile's getEntry finds
        // the same entry.
        out.add(new VaultEntry(relative, entry.getName()));
      }
      return out;
    }

    @Override
    public byte[] readFile(VaultEntry entry) throws IOException {
      ZipEntry zipEntry = zip.getEntry(entry.id);
      if (zipEntry == null) throw new IOException("missing: " + entry.path);
      // getSize returns -1 when the size is unknown, which passes this check.
      if (zipEntry.getSize() > 52428800L) throw new StorageFullException(52428800L, entry.path);
      return readStream(entry.path, zip.getInputStream(zipEntry));
    }

    @Override
    public void close() {
      // Errors from closing are swallowed, so callers need not handle them.
      try {
        zip.close();
      } catch (Throwable ignored) {
      }
    }
  }
}
