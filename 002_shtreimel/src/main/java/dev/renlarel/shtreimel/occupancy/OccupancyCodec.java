/*
 * Serializes visit records to a JSON array and reads them back with a hand-written cursor parser.
 * encode writes one object per visit, and decode walks the text through the nested Reader, whose
 * single index advances as each token is consumed. Decoding skips unknown keys, tolerates missing
 * commas and truncated input, and drops entries lacking a usable player id, sub-level id or
 * dimension. Structural mismatches such as a missing colon throw IllegalArgumentException.
 */
package dev.renlarel.shtreimel.occupancy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Zero-dependency JSON codec for {@link Visit} snapshots.
 *
 * <p>The format is a plain top-level JSON array of visit objects. The reader is a small tolerant
 * parser that ignores unknown keys; input that does not start with an array yields no visits.
 */
public final class OccupancyCodec {
	private OccupancyCodec() {
	}

	/**
	 * Ids are written inside quotes without escaping, since a UUID's text form has no special
	 * characters. Names and dimension go through quote, so null becomes a JSON null.
	 */
	public static String encode(Collection<Visit> records) {
		StringBuilder out = new StringBuilder();
		out.append("[\n");
		boolean first = true;
		for (Visit visit : records) {
			if (!first) {
				out.append(",\n");
			}
			first = false;
			out.append("  {\"player\":\"").append(visit.playerId)
					.append("\",\"playerName\":").append(quote(visit.playerName))
					.append(",\"sub\":\"").append(visit.subLevelId)
					.append("\",\"subName\":").append(quote(visit.subLevelName))
					.append(",\"dim\":").append(quote(visit.dimension))
					.append(String.format(Locale.ROOT, ",\"from\":%d,\"to\":%d,\"pos\":[%.3f,%.3f,%.3f]}",
							visit.firstSeenMs, visit.lastSeenMs, visit.x, visit.y, visit.z));
		}
		out.append("\n]\n");
		return out.toString();
	}

	public static List<Visit> decode(String json) {
		List<Visit> records = new ArrayList<>();
		Reader reader = new Reader(json);
		reader.skipWhitespace();
		// Input that does not start with '[' after whitespace, including an empty string, yields
		// an empty list rather than an error.
		if (!reader.eat('[')) {
			return records;
		}
		while (true) {
			reader.skipWhitespace();
			// Running out of text ends the loop quietly, so a truncated array returns the visits
			// read so far.
			if (reader.eat(']') || reader.exhausted()) {
				break;
			}
			reader.expect('{');
			UUID player = null;
			UUID sub = null;
			String playerName = null;
			String subName = null;
			String dim = null;
			// A missing "from" or "to" stays 0, and a missing "pos" leaves the position at 0,0,0.
			long from = 0;
			long to = 0;
			double[] pos = new double[3];
			while (true) {
				reader.skipWhitespace();
				if (reader.eat('}') || reader.exhausted()) {
					break;
				}
				String key = reader.readString();
				reader.skipWhitespace();
				reader.expect(':');
				reader.skipWhitespace();
				switch (key) {
					// parseUuid turns a malformed id into null, which later causes the whole entry
					// to be dropped.
					case "player" -> player = parseUuid(reader.readString());
					case "playerName" -> playerName = reader.readNullableString();
					case "sub" -> sub = parseUuid(reader.readString());
					case "subName" -> subName = reader.readNullableString();
					case "dim" -> dim = reader.readNullableString();
					// Numbers are parsed as double and cast, so a fractional time like 12.9
					// becomes 12.
					case "from" -> from = (long) reader.readNumber();
					case "to" -> to = (long) reader.readNumber();
					case "pos" -> {
						reader.expect('[');
						pos[0] = reader.readNumber();
						reader.skipWhitespace();
						reader.expect(',');
						pos[1] = reader.readNumber();
						reader.skipWhitespace();
						reader.expect(',');
						pos[2] = reader.readNumber();
						reader.skipWhitespace();
						reader.expect(']');
					}
					default -> reader.skipValue();
				}
				reader.skipWhitespace();
				// The comma is optional: eat leaves the cursor in place when none is present.
				reader.eat(',');
			}
			// The last-seen time is raised to at least first-seen, so from=100 and to=50 give
			// to=100. A null player name becomes "".
			if (player != null && sub != null && dim != null) {
				records.add(new Visit(player, playerName == null ? "" : playerName, sub, subName, dim, from, Math.max(from, to), pos[0], pos[1], pos[2], false));
			}
			reader.skipWhitespace();
			reader.eat(',');
		}
		return records;
	}

	private static UUID parseUuid(String uuid) {
		try {
			return UUID.fromString(uuid);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static String quote(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder(value.length() + 2).append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '"' -> out.append("\\\"");
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				case '\r' -> out.append("\\r");
				case '\t' -> out.append("\\t");
				case '\b' -> out.append("\\b");
				case '\f' -> out.append("\\f");
				default -> {
					if (c < 0x20) {
						out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
			}
		}
		return out.append('"').toString();
	}

	/**
	 * Every method starts at index and leaves it just past what it consumed, so calls must follow
	 * the order of the JSON being read.
	 */
	private static final class Reader {
		private final String source;
		private int index;

		Reader(String source) {
			this.source = source;
		}

		boolean exhausted() {
			return this.index >= this.source.length();
		}

		void skipWhitespace() {
			while (this.index < this.source.length() && Character.isWhitespace(this.source.charAt(this.index))) {
				this.index++;
			}
		}

		boolean eat(char expected) {
			this.skipWhitespace();
			if (this.index < this.source.length() && this.source.charAt(this.index) == expected) {
				this.index++;
				return true;
			}
			return false;
		}

		void expect(char expected) {
			if (!this.eat(expected)) {
				throw new IllegalArgumentException("expected '" + expected + "' at index " + this.index);
			}
		}

		String readString() {
			this.skipWhitespace();
			this.expect('"');
			StringBuilder out = new StringBuilder();
			while (this.index < this.source.length()) {
				char c = this.source.charAt(this.index++);
				if (c == '"') {
					return out.toString();
				}
				if (c != '\\') {
					out.append(c);
					continue;
				}
				if (this.index >= this.source.length()) {
					throw new IllegalArgumentException("trailing backslash");
				}
				char escape = this.source.charAt(this.index++);
				switch (escape) {
					case 'n' -> out.append('\n');
					case 'r' -> out.append('\r');
					case 't' -> out.append('\t');
					case 'b' -> out.append('\b');
					case 'f' -> out.append('\f');
					case 'u' -> {
						if (this.index + 4 > this.source.length()) {
							throw new IllegalArgumentException("truncated unicode escape");
						}
						out.append((char) Integer.parseInt(this.source.substring(this.index, this.index + 4), 16));
						this.index += 4;
					}
					default -> out.append(escape);
				}
			}
			throw new IllegalArgumentException("unterminated string");
		}

		String readNullableString() {
			this.skipWhitespace();
			if (this.source.startsWith("null", this.index)) {
				this.index += 4;
				return null;
			}
			return this.readString();
		}

		double readNumber() {
			this.skipWhitespace();
			int start = this.index;
			// Collects a run of characters from the number alphabet and lets Double.parseDouble
			// validate it, so a run like 1-2 throws NumberFormatException.
			while (this.index < this.source.length() && "-+0123456789.eE".indexOf(this.source.charAt(this.index)) >= 0) {
				this.index++;
			}
			if (start == this.index) {
				throw new IllegalArgumentException("expected number at index " + start);
			}
			return Double.parseDouble(this.source.substring(start, this.index));
		}

		void skipValue() {
			this.skipWhitespace();
			if (this.index >= this.source.length()) {
				return;
			}
			char c = this.source.charAt(this.index);
			// Nested values are skipped by counting only their own bracket type. Strings inside
			// are consumed with readString, so for {"a":"}"} the quoted brace is passed over and
			// depth reaches 0 only at the final brace.
			if (c == '"') {
				this.readString();
			} else if (c == '{' || c == '[') {
				char open = c;
				char closing = open == '{' ? '}' : ']';
				int depth = 0;
				while (this.index < this.source.length()) {
					char current = this.source.charAt(this.index);
					if (current == '"') {
						this.readString();
					} else {
						this.index++;
						if (current == open) {
							depth++;
						} else if (current == closing && --depth == 0) {
							return;
						}
					}
				}
			} else if (this.source.startsWith("null", this.index)) {
				this.index += 4;
			} else if (this.source.startsWith("true", this.index)) {
				this.index += 4;
			} else if (this.source.startsWith("false", this.index)) {
				this.index += 5;
			} else {
				this.readNumber();
			}
		}
	}
}
