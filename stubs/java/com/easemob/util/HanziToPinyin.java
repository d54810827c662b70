/* Stand-in for the Easemob chat SDK 2.x: in-process, in-memory. */
package com.easemob.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/** Splits text into tokens: a run of Latin letters and digits, one Chinese character (with its pinyin), or one other character. */
public class HanziToPinyin {
	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;
		public int type;
		public String source;
		/** Latin letters and digits as they are, a Chinese character's pinyin in lower case, or the character itself. */
		public String target;

		Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private static final HanziToPinyin instance = new HanziToPinyin();
	private Transliterator hanToLatin;

	public static HanziToPinyin getInstance() {
		return instance;
	}

	public synchronized ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		for (int start = 0, end; start < input.length(); start = end) {
			int c = input.codePointAt(start);
			end = start + Character.charCount(c);
			if (isLatinOrDigit(c)) {
				while (end < input.length() && isLatinOrDigit(input.codePointAt(end))) {
					end += Character.charCount(input.codePointAt(end));
				}
				tokens.add(new Token(Token.LATIN, input.substring(start, end), input.substring(start, end)));
			} else if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				if (hanToLatin == null) {
					hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
				}
				String han = input.substring(start, end);
				tokens.add(new Token(Token.PINYIN, han, hanToLatin.transliterate(han)));
			} else {
				tokens.add(new Token(Token.UNKNOWN, input.substring(start, end), input.substring(start, end)));
			}
		}
		return tokens;
	}

	private static boolean isLatinOrDigit(int c) {
		return Character.isDigit(c) || Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN;
	}
}
