/*
 * Fixed table of API language codes mapped to display names, built once in a static initializer.
 * LinkedHashMap keeps insertion order, so iteration yields the codes in the order written here,
 * starting with "fr" and "en". ApiHelper.resolveLanguage checks only the keys, so a code must be
 * listed here before the API can be called in that language; any other code falls back to "en".
 */
package app.util;

import java.util.LinkedHashMap;

public class LanguageNames {
	// language codes and names
	public static final LinkedHashMap<String, String> languages;
	static {
		languages = new LinkedHashMap<String, String>();
		// "fr" is listed here, but resolveLanguage maps it to "www" before it ever looks in this
		// table.
		languages.put("fr", "Fran\u00c3\u00a7ais");
		languages.put("en", "English");
		languages.put("es", "Espa\u00c3\u00b1ol");
		languages.put("it", "Italiano");
		languages.put("de", "Deutsch");
		languages.put("ru", "\u00d0\u00a0\u00d1\u0192\u00d1\ufffd\u00d1\ufffd\u00d0\u00ba\u00d0\u00b8\u00d0\u00b9");
		languages.put("ja", "\u00e6\u2014\u00a5\u00e6\u0153\u00ac\u00e8\u00aa\u017e");
		languages.put("zh", "\u00e4\u00b8\u00ad\u00e6\u2013\u2021");
		languages.put("th", "\u00e0\u00b8\u00a0\u00e0\u00b8\u00b2\u00e0\u00b8\u00a9\u00e0\u00b8\u00b2\u00e0\u00b9\u201e\u00e0\u00b8\u2014\u00e0\u00b8\u00a2");
		languages.put("bg", "\u00d0\u2018\u00d1\u0160\u00d0\u00bb\u00d0\u00b3\u00d0\u00b0\u00d1\u20ac\u00d1\ufffd\u00d0\u00ba\u00d0\u00b8");
		languages.put("el", "\u00ce\u2022\u00ce\u00bb\u00ce\u00bb\u00ce\u00b7\u00ce\u00bd\u00ce\u00b9\u00ce\u00ba\u00ce\u00ac");
		languages.put("tr", "T\u00c3\u00bcrk\u00c3\u00a7e");
		languages.put("sv", "Svenska");
		languages.put("fi", "Suomi");
		languages.put("sr", "Srpski");
		languages.put("sk", "Sloven\u00c4\ufffdina");
		languages.put("pt", "Portugu\u00c3\u00aas");
		languages.put("pl", "Polski");
		languages.put("no", "Norsk");
		languages.put("nl", "Nederlands");
		languages.put("hu", "Magyar");
		languages.put("lt", "Lietuvi\u00c5\u00b3");
		languages.put("lv", "Latvie\u00c5\u00a1u");
		languages.put("id", "Indonesia");
		languages.put("hr", "Hrvatski");
	};
}
