package com.emojione;

import com.vdurmont.emoji.EmojiParser;

/** Stand-in for Emojione, which no registry serves: emoji-java does the work; ASCII smileys stay as typed. */
public class Emojione {
	public static String shortnameToUnicode(String text, boolean convertAscii) {
		return EmojiParser.parseToUnicode(text);
	}
}
