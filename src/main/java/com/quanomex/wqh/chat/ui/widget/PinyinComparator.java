package com.quanomex.wqh.chat.ui.widget;

import com.quanomex.wqh.chat.util.User;

import java.util.Comparator;

/**
 * Orders contacts by sort letter, "@" first and "#" last, as ChatGroupPinyinComparator does.
 */
public class PinyinComparator implements Comparator<User> {

	public int compare(User o1, User o2) {
		// Equal letters first, so that two "#" compare as equal (a sort needs that).
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return 0;
		} else if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
			return -1;
		} else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
			return 1;
		} else {
			// The letters are single characters, so String order is A to Z.
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}
}
