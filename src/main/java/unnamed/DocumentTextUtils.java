/*
 * Helpers that turn document bytes into plain text by decoding byte-order marks, pulling text out
 * of ZIP-based office archives, stripping RTF markup and tidying lines. extractZipText keeps the
 * entries chosen by matchesEntryName. It turns paragraph and row ends into newlines and cell ends
 * into spaces, drops the tags and then unescapes entities. normalizeLines collapses whitespace and
 * caps the length.
 */
package unnamed;

import de.fendador.knowledgebasebuilder.android.JSInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DocumentTextUtils {

	// Upper bound for extracted text, in characters
	private static final int MAX_TEXT_LENGTH = 100000;

	public static JSInterface.PdfTextExtractor pdfTextExtractor;
	public static JSInterface.PdfPreviewRenderer pdfPreviewRenderer;
	public static JSInterface.ImageThumbnailer imageThumbnailer;

	// Decodes bytes as text, honouring a UTF-8 or UTF-16 byte order mark
	public static String decodeText(byte[] aByte) {
		// The marks are tested in the order UTF-8, UTF-16LE, UTF-16BE, and the mark itself is left
		// out of the result. Input with no mark is read as UTF-8.
		try {
			if (aByte.length >= 3 && (aByte[0] & 0xff) == 0xef && (aByte[1] & 0xff) == 0xbb && (aByte[2] & 0xff) == 0xbf) {
				return new String(aByte, 3, aByte.length - 3, "UTF-8");
			}
			if (aByte.length >= 2 && (aByte[0] & 0xff) == 0xff && (aByte[1] & 0xff) == 0xfe) {
				return new String(aByte, 2, aByte.length - 2, "UTF-16LE");
			}
			if (aByte.length >= 2 && (aByte[0] & 0xff) == 0xfe && (aByte[1] & 0xff) == 0xff) {
				return new String(aByte, 2, aByte.length - 2, "UTF-16BE");
			}

			return new String(aByte, "UTF-8");
		} catch (UnsupportedEncodingException aEx) {
			return new String(aByte);
		}
	}

	// Collects the plain text of the matching XML entries of an office document archive
	public static String extractZipText(byte[] aByte, String[] aExactNames,
	                             String aPrefix) throws IOException {
		StringBuilder aBuilder = new StringBuilder();
		ZipInputStream aZis = new ZipInputStream(new ByteArrayInputStream(aByte));
		try {
			ZipEntry aEntry = aZis.getNextEntry();
			while (aEntry != null) {
				if (matchesEntryName(aEntry.getName(), aExactNames, aPrefix)) {
					ByteArrayOutputStream aEntryOutput = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int aRead = aZis.read(buffer);
					while (aRead != -1) {
						aEntryOutput.write(buffer, 0, aRead);
						aRead = aZis.read(buffer);
					}
					String aXml = decodeText(aEntryOutput.toByteArray());
					aXml = aXml.replaceAll(
							"(?i)</(w:p|a:p|text:p|text:h|si|row|w:tr|a:tr|table:table-row|text:list-item)>",
							"\n");
					aXml = aXml.replaceAll("(?i)</(w:tc|a:tc|table:table-cell|c|v)>", " ");
					// Tags are removed before entities are unescaped, so an escaped "&lt;b&gt;" in
					// the text survives as "<b>" instead of being stripped.
					aXml = aXml.replaceAll("<[^>]*>", "");
					aBuilder.append(unescapeEntities(aXml));
					aBuilder.append("\n");
				}

				aZis.closeEntry();

				// The check runs only after a whole entry is appended, so the text can exceed
				// MAX_TEXT_LENGTH by up to one entry.
				if (aBuilder.length() > MAX_TEXT_LENGTH) {
					break;
				}

				aEntry = aZis.getNextEntry();
			}
		} finally {
			aZis.close();
		}
		return aBuilder.toString();
	}

	// Returns the content of the first archive entry matching one of the given names
	public static byte[] extractZipEntry(byte[] aByte, String[] aExactNames)
			throws IOException {
		ZipInputStream aZis = new ZipInputStream(new ByteArrayInputStream(aByte));
		try {
			ZipEntry aEntry = aZis.getNextEntry();
			// Returns the first match in archive order, or null when none matches. The finally
			// block closes the stream on both paths.
			while (aEntry != null) {
				if (matchesEntryName(aEntry.getName(), aExactNames, null)) {
					ByteArrayOutputStream aOutput = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int aRead = aZis.read(buffer);
					while (aRead != -1) {
						aOutput.write(buffer, 0, aRead);
						aRead = aZis.read(buffer);
					}
					return aOutput.toByteArray();
				}
				aZis.closeEntry();
				aEntry = aZis.getNextEntry();
			}
		} finally {
			aZis.close();
		}
		return null;
	}

	// True for an exact name match or for an XML entry starting with the prefix
	public static boolean matchesEntryName(String aEntryName, String[] aExactNames,
	                                        String aPrefix) {
		// Exact names compare ignoring case. The prefix is compared in lower case and the name
		// must also end in ".xml". Example: prefix "a/b" matches "A/B2.XML" but not "a/b2.rels".
		if (aExactNames != null) {
			for (int i = 0; i < aExactNames.length; i++) {
				if (aEntryName.equalsIgnoreCase(aExactNames[i])) {
					return true;
				}
			}
		}
		if (aPrefix != null) {
			String aNormalizedName = aEntryName.toLowerCase(Locale.ENGLISH);
			if (aNormalizedName.startsWith(aPrefix.toLowerCase(Locale.ENGLISH))
					&& aNormalizedName.endsWith(".xml")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the first element with that tag, ignoring case and spanning line breaks, and returns
	 * its content unescaped and trimmed. It returns null when the tag is absent or its content is
	 * blank. Example: "<t id=1> x &amp; y </t>" with tag "t" gives "x & y".
	 */
	public static String extractTagText(String aXml, String aTagName) {
		Pattern aPattern = Pattern
				.compile("(?is)<" + Pattern.quote(aTagName) + "[^>]*>(.*?)</"
						+ Pattern.quote(aTagName) + ">");
		Matcher aMatcher = aPattern.matcher(aXml);
		if (aMatcher.find()) {
			String aValue = unescapeEntities(aMatcher.group(1)).trim();
			if (aValue.length() > 0) {
				return aValue;
			}
		}
		return null;
	}

	// Roughly converts RTF markup to plain text
	public static String stripRtf(String aRaw) {
		StringBuffer aBuilder = new StringBuffer();
		// A \'hh escape with a value of 0xA0 or above becomes the character with that code, and a
		// lower value becomes a space. For example, \'e9 gives the char with code 233.
		Matcher aHexMatcher = Pattern.compile("\\\\'([0-9a-fA-F]{2})").matcher(aRaw);
		while (aHexMatcher.find()) {
			int aValue = Integer.parseInt(aHexMatcher.group(1), 16);
			String aReplacement = aValue >= 0xA0 ? Character.toString((char) aValue) :
					" ";
			aHexMatcher.appendReplacement(aBuilder,
					Matcher.quoteReplacement(aReplacement));
		}
		aHexMatcher.appendTail(aBuilder);

		String aText = aBuilder.toString();
		// Brace-free {\* ...} groups go first. Then \par, \line and \sect become newlines, other
		// control words become spaces, and the braces are dropped last.
		aText = aText.replaceAll("\\{\\\\\\*[^{}]*\\}", " ");
		aText = aText.replaceAll("(?i)\\\\(par|line|sect)\\b", "\n");
		aText = aText.replaceAll("\\\\[a-zA-Z]+-?[0-9]*[ ]?", " ");
		aText = aText.replace("{", " ");
		aText = aText.replace("}", " ");
		return aText;
	}

	// Collapses whitespace, drops empty lines and caps the length
	public static String normalizeLines(String aText) {
		// Null or empty input gives null, as does text whose lines are all blank. Example: " a \t
		// b \n\n c" becomes "a b\nc".
		if (aText == null || aText.length() == 0) {
			return null;
		}

		StringBuilder aBuilder = new StringBuilder();
		String[] aLines = aText.split("\n", -1);
		for (int i = 0; i < aLines.length; i++) {
			String aLine = aLines[i].replaceAll("[ \\t\\r\\f\\u00A0]+", " ").trim();
			if (aLine.length() == 0) {
				continue;
			}
			if (aBuilder.length() > 0) {
				aBuilder.append("\n");
			}
			aBuilder.append(aLine);

			if (aBuilder.length() > MAX_TEXT_LENGTH) {
				break;
			}
		}

		if (aBuilder.length() == 0) {
			return null;
		}
		if (aBuilder.length() > MAX_TEXT_LENGTH) {
			return aBuilder.substring(0, MAX_TEXT_LENGTH);
		}
		return aBuilder.toString();
	}

	public static String unescapeEntities(String aValue) {
		// "&amp;" is replaced last so that "&amp;lt;" yields the literal "&lt;" rather than "<".
		return aValue
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&quot;", "\"")
				.replace("&#39;", "'")
				.replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	// Recognises PNG, JPEG and GIF by their magic bytes
	public static String detectImageExtension(byte[] aByte) {
		// Each length test guards the indexes read after it. Anything else, including an empty
		// array, gives null.
		if (aByte.length >= 8 && (aByte[0] & 0xff) == 0x89 && (aByte[1] & 0xff) == 0x50
				&& (aByte[2] & 0xff) == 0x4e && (aByte[3] & 0xff) == 0x47) {
			return "png";
		} else if (aByte.length >= 3 && (aByte[0] & 0xff) == 0xff
				&& (aByte[1] & 0xff) == 0xd8 && (aByte[2] & 0xff) == 0xff) {
			return "jpg";
		} else if (aByte.length >= 6 && (aByte[0] & 0xff) == 0x47
				&& (aByte[1] & 0xff) == 0x49 && (aByte[2] & 0xff) == 0x46) {
			return "gif";
		}
		return null;
	}
}
