package com.dorroren.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns an RTF body into plain text: paragraphs become line breaks, \'hh bytes are decoded with the document's
 * code page (\ansicpg, else the one given), \\uN characters are kept, font/colour/style tables, pictures and other
 * destinations are dropped. A text that is not RTF is copied unchanged. The prefix (e.g. UTF8_BOM) is written first.
 */
public class RTFParser2 {

	public static final String UTF8_BOM = "\uFEFF";

	/**
	 * A control word in this set hides its whole group and the groups nested in it; the brace
	 * closing that group brings back the outer state.
	 */
	private static final Set<String> SKIPPED_DESTINATIONS = new HashSet<String>(Arrays.asList("fonttbl", "colortbl",
			"stylesheet", "info", "pict", "object", "header", "headerl", "headerr", "headerf", "footer", "footerl",
			"footerr", "footerf", "listtable", "listoverridetable", "rsidtbl", "fldinst", "themedata",
			"colorschememapping", "datastore", "latentstyles", "xmlnstbl", "filetbl", "revtbl", "generator",
			"bkmkstart", "bkmkend", "footnote", "annotation", "xe", "tc"));

	private static final String RTF_START = "{\\rtf";

	private final PushbackReader in;
	private final Writer out;
	private final String prefix;
	private Charset charset;

	/** Group state: skipping the group's text, and the number of fallback characters after \\uN (\\ucN). */
	private static class Group {
		boolean skip;
		int uc = 1;

		Group copy() {
			Group g = new Group();
			g.skip = skip;
			g.uc = uc;
			return g;
		}
	}

	private final Deque<Group> groups = new ArrayDeque<Group>();
	/**
	 * State of the innermost open group; groups holds the enclosing states, and each '}' restores
	 * one of them.
	 */
	private Group group = new Group();
	private final ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
	private int fallbackToSkip = 0;

	public RTFParser2(Reader in, Writer out, String codepage, String prefix) {
		this.in = new PushbackReader(in, RTF_START.length());
		this.out = out;
		this.prefix = prefix;
		this.charset = Charset.forName(codepage);
	}

	public void parseRTF() throws IOException {
		if (prefix != null) {
			out.write(prefix);
		}
		// read may return fewer characters than asked, so this loops until five are in or the
		// input ends.
		char[] start = new char[RTF_START.length()];
		int n = 0;
		int r;
		while (n < start.length && (r = in.read(start, n, start.length - n)) != -1) {
			n += r;
		}
		// Putting the characters back lets both paths read the input from its first character; on
		// the RTF path the '{' then opens the outer group. An empty input writes only the prefix.
		in.unread(start, 0, n);
		if (!RTF_START.equals(new String(start, 0, n))) {
			char[] buf = new char[8192];
			while ((r = in.read(buf)) != -1) {
				out.write(buf, 0, r);
			}
			out.flush();
			return;
		}

		int c;
		while ((c = in.read()) != -1) {
			switch (c) {
			case '{':
				flushBytes();
				groups.push(group);
				group = group.copy();
				break;
			case '}':
				// Pending bytes are decoded before the group changes, so bytes from two groups are
				// never joined into one character.
				flushBytes();
				group = groups.isEmpty() ? new Group() : groups.pop();
				break;
			case '\\':
				controlSequence();
				break;
			case '\r':
			case '\n':
				break;
			default:
				text((char) c);
			}
		}
		flushBytes();
		out.flush();
	}

	private void controlSequence() throws IOException {
		int c = in.read();
		if (c == -1) {
			return;
		}
		if (Character.isLetter(c)) {
			StringBuilder word = new StringBuilder();
			while (c != -1 && Character.isLetter(c)) {
				word.append((char) c);
				c = in.read();
			}
			StringBuilder num = new StringBuilder();
			if (c == '-') {
				num.append('-');
				c = in.read();
			}
			while (c != -1 && Character.isDigit(c)) {
				num.append((char) c);
				c = in.read();
			}
			// A space after a control word is its delimiter and is consumed; any other character
			// is pushed back and read as content. Example: "\b0Hi" gives word b and parameter 0,
			// and H is then read as text.
			if (c != ' ' && c != -1) {
				in.unread(c);
			}
			Integer param = num.length() > 0 && !"-".equals(num.toString()) ? Integer.valueOf(num.toString()) : null;
			controlWord(word.toString(), param);
			return;
		}
		switch (c) {
		case '\'':
			char[] hex = new char[2];
			int h1 = in.read();
			int h2 = in.read();
			if (h1 == -1 || h2 == -1) {
				return;
			}
			hex[0] = (char) h1;
			hex[1] = (char) h2;
			int b;
			try {
				b = Integer.parseInt(new String(hex), 16);
			} catch (NumberFormatException e) {
				return;
			}
			if (fallbackToSkip > 0) {
				fallbackToSkip--;
			} else if (!group.skip) {
				pendingBytes.write(b);
			}
			break;
		case '*':
			// The rest of the group is skipped even when the word after the star is not in the
			// skipped set.
			group.skip = true;
			break;
		case '~':
			text(' ');
			break;
		case '_':
			text('-');
			break;
		case '\r':
		case '\n':
			text('\n');
			break;
		case '\\':
		case '{':
		case '}':
			text((char) c);
			break;
		default:
			// optional hyphen, formula character, etc.: no text
		}
	}

	private void controlWord(String word, Integer param) throws IOException {
		if (SKIPPED_DESTINATIONS.contains(word)) {
			group.skip = true;
		} else if ("par".equals(word) || "line".equals(word) || "sect".equals(word) || "page".equals(word)
				|| "row".equals(word)) {
			text('\n');
		} else if ("tab".equals(word) || "cell".equals(word)) {
			text('\t');
		} else if ("u".equals(word) && param != null) {
			int u = param.intValue();
			fallbackToSkip = 0;
			// RTF writes code points above 32767 as negative numbers; adding 65536 gives them
			// back, so -4064 becomes 61472.
			text((char) (u < 0 ? u + 65536 : u));
			fallbackToSkip = group.uc;
		} else if ("uc".equals(word) && param != null) {
			group.uc = param.intValue();
		} else if ("ansicpg".equals(word) && param != null) {
			try {
				// \ansicpg1252 selects windows-1252; a name the JVM does not know leaves the
				// current charset in place.
				charset = Charset.forName("windows-" + param);
			} catch (IllegalArgumentException e) {
				// keep the code page given
			}
		} else if ("emdash".equals(word)) {
			text('\u2014');
		} else if ("endash".equals(word)) {
			text('\u2013');
		} else if ("bullet".equals(word)) {
			text('\u2022');
		} else if ("lquote".equals(word)) {
			text('\u2018');
		} else if ("rquote".equals(word)) {
			text('\u2019');
		} else if ("ldblquote".equals(word)) {
			text('\u201C');
		} else if ("rdblquote".equals(word)) {
			text('\u201D');
		}
	}

	/** One character of text; the characters just after \\uN are its fallback and are dropped. */
	private void text(char c) throws IOException {
		if (fallbackToSkip > 0) {
			fallbackToSkip--;
			return;
		}
		if (group.skip) {
			return;
		}
		flushBytes();
		out.write(c);
	}

	private void flushBytes() throws IOException {
		if (pendingBytes.size() > 0) {
			out.write(new String(pendingBytes.toByteArray(), charset));
			pendingBytes.reset();
		}
	}
}
