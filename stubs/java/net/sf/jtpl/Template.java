/*
 * Stand-in for net.sf.jtpl.Template (jtpl), which no package registry serves. A small working
 * replacement written from this app's callers: blocks are marked <!-- BEGIN: name --> and
 * <!-- END: name -->, variables {NAME}. parse("a.b") fills block b of a with the assigned
 * variables and its own parsed sub-blocks, and appends the result to what a.b has parsed so far;
 * that lands in a where a is parsed. out() gives the parsed outermost block.
 */
package net.sf.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
	private static final Pattern BLOCK = Pattern.compile("<!--\\s*(BEGIN|END):\\s*(\\w+)\\s*-->");
	private static final Pattern FIELD = Pattern.compile("\\{([\\w.]+)\\}");
	private static final String SUB = "_BLOCK_.";
	private final Map<String, String> blocks = new HashMap<String, String>();
	private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
	private final Map<String, String> vars = new HashMap<String, String>();
	private String root;

	public Template(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0;)
			text.append(buffer, 0, n);
		Deque<String> paths = new ArrayDeque<String>();
		Deque<StringBuilder> bodies = new ArrayDeque<StringBuilder>();
		Matcher m = BLOCK.matcher(text);
		int last = 0;
		while (m.find()) {
			if (!bodies.isEmpty())
				bodies.peek().append(text, last, m.start());
			last = m.end();
			if (m.group(1).equals("BEGIN")) {
				String path = paths.isEmpty() ? m.group(2) : paths.peek() + "." + m.group(2);
				if (root == null)
					root = path;
				if (!bodies.isEmpty())
					bodies.peek().append("{" + SUB + path + "}");
				paths.push(path);
				bodies.push(new StringBuilder());
			} else {
				blocks.put(paths.pop(), bodies.pop().toString());
			}
		}
	}

	public void assign(String name, String value) {
		vars.put(name, value);
	}

	public void parse(String blockPath) {
		Matcher m = FIELD.matcher(blocks.get(blockPath));
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String name = m.group(1), value;
			if (name.startsWith(SUB)) {
				StringBuilder sub = parsed.remove(name.substring(SUB.length()));
				value = sub == null ? "" : sub.toString();
			} else {
				value = vars.get(name);
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(out);
		StringBuilder done = parsed.get(blockPath);
		if (done == null)
			parsed.put(blockPath, done = new StringBuilder());
		done.append(out);
	}

	public String out() {
		StringBuilder done = parsed.get(root);
		return done == null ? "" : done.toString();
	}
}
