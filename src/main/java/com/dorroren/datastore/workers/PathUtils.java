package com.dorroren.datastore.workers;

import java.util.regex.Pattern;

/**
 * Path helpers for the datastore workers.
 */
public class PathUtils {

	/**
	 * Returns targetPath relative to basePath ("../" steps where they have to go up),
	 * both absolute and using pathSeparator.
	 */
	public static String getRelativePath(String targetPath, String basePath, String pathSeparator) {
		// Pattern.quote makes the separator match literally, so a separator such as "." or "\" is
		// not read as a regex.
		String[] base = basePath.split(Pattern.quote(pathSeparator));
		String[] target = targetPath.split(Pattern.quote(pathSeparator));

		int common = 0;
		while (common < base.length && common < target.length && base[common].equals(target[common])) {
			common++;
		}

		// With base "/a/d" and target "/a/b/c", two segments match (the empty lead and "a"), one
		// ".." climbs out of "d", and the result is "../b/c".
		StringBuilder relative = new StringBuilder();
		for (int i = common; i < base.length; i++) {
			if (base[i].length() > 0) {
				relative.append("..").append(pathSeparator);
			}
		}
		for (int i = common; i < target.length; i++) {
			if (target[i].length() == 0) {
				continue;
			}
			relative.append(target[i]);
			if (i < target.length - 1) {
				relative.append(pathSeparator);
			}
		}
		return relative.toString();
	}
}
