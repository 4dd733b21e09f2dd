/*
 * Part of the stand-ins for the host daemon's native samplers (CRFMINative, CLSCHNative): reads
 * the CSV file of samples named by a system property. UTF-8; the first line is the header (the
 * column names), then one row per sample with a number (Double.parseDouble) or nothing in each
 * cell. Cells are separated by commas and trimmed; a cell may be quoted with '"' ("" inside for a
 * quote). Blank lines are skipped. A missing property or file, a repeated column name, a row with
 * another number of cells than the header, or a cell that is not a number is an IOException.
 */
package oracle.cha.impl.nativesystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The samples of a CSV file<br/>
 */
final class SampleFile {

	/** The canonical path */
	final String path;
	/** The file, as "path|length|last modified": another file or a changed one is another key */
	final String key;
	final List<String> header;
	/** One array per row, parallel to the header; null for an empty cell */
	final List<Double[]> rows = new ArrayList<>();

	private SampleFile(String path, String key, List<String> header) {
		this.path = path;
		this.key = key;
		this.header = header;
	}

	/**
	 * Reads the file named by system property {@code property}
	 */
	static SampleFile read(String property) throws IOException {
		String name = System.getProperty(property);
		if (name == null || name.isBlank()) {
			throw new IOException("System property " + property + " (sample file) is not set");
		}
		File file = new File(name).getCanonicalFile();
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		int at = 0;
		while (at < lines.size() && lines.get(at).isBlank()) {
			at++;
		}
		if (at == lines.size()) {
			throw new IOException(file + ": no header");
		}
		String first = lines.get(at);
		if (first.startsWith("\uFEFF")) {
			first = first.substring(1);
		}
		List<String> header = cells(first, file, at + 1);
		if (new HashSet<>(header).size() != header.size() || header.contains("")) {
			throw new IOException(file + ": empty or repeated column name in " + header);
		}
		SampleFile samples = new SampleFile(file.getPath(),
				file.getPath() + "|" + file.length() + "|" + file.lastModified(), header);
		for (int i = at + 1; i < lines.size(); i++) {
			if (lines.get(i).isBlank()) {
				continue;
			}
			List<String> cells = cells(lines.get(i), file, i + 1);
			if (cells.size() != header.size()) {
				throw new IOException(String.format("%s:%d: %d cells, the header has %d", file, i + 1,
						cells.size(), header.size()));
			}
			Double[] row = new Double[cells.size()];
			for (int c = 0; c < row.length; c++) {
				String cell = cells.get(c);
				try {
					row[c] = cell.isEmpty() ? null : Double.valueOf(cell);
				} catch (NumberFormatException ex) {
					throw new IOException(String.format("%s:%d: column '%s': not a number '%s'", file,
							i + 1, header.get(c), cell));
				}
			}
			samples.rows.add(row);
		}
		return samples;
	}

	private static List<String> cells(String line, File file, int lineNo) throws IOException {
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quoted) {
				if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (ch == '"') {
					quoted = false;
				} else {
					cell.append(ch);
				}
			} else if (ch == '"' && cell.toString().isBlank()) {
				quoted = true;
				wasQuoted = true;
				cell.setLength(0);
			} else if (ch == ',') {
				cells.add(wasQuoted ? cell.toString() : cell.toString().trim());
				cell.setLength(0);
				wasQuoted = false;
			} else if (!wasQuoted || !Character.isWhitespace(ch)) {
				cell.append(ch);
			}
		}
		if (quoted) {
			throw new IOException(String.format("%s:%d: unclosed quote", file, lineNo));
		}
		cells.add(wasQuoted ? cell.toString() : cell.toString().trim());
		return cells;
	}
}
