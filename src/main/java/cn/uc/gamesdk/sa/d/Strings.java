package cn.uc.gamesdk.sa.d;

import java.util.ArrayList;
import java.util.List;

public class Strings {
	/**
	 * Trims each entry and drops the empty ones.
	 */
	public static String[] normalize(String[] values) {
		List<String> result = new ArrayList<String>();
		for (String value : values) {
			String trimmed = value.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return result.toArray(new String[0]);
	}
}
