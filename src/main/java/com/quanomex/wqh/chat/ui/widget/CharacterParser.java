package com.quanomex.wqh.chat.ui.widget;

import com.easemob.util.HanziToPinyin;

/**
 * Turns a name into its full pinyin, e.g. "张三" into "zhangsan"; other characters are kept.
 */
public class CharacterParser {

	/**
	 * Created once; it keeps no fields, so all callers share it.
	 */
	private static CharacterParser characterParser = new CharacterParser();

	public static CharacterParser getInstance() {
		return characterParser;
	}

	public String getSpelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (HanziToPinyin.Token token : HanziToPinyin.getInstance().get(chs)) {
			buffer.append(token.target);
		}
		return buffer.toString();
	}
}
