/*
 * Finds registered sticker sequences in text by looking up each position in the shared trie and
 * taking the longest match, then either spans or counts the matches. It also maps category indexes
 * to lists from EmojiData, with recent at index 0.
 */
package app.emoji;

import android.text.SpannableString;

import java.util.concurrent.atomic.AtomicInteger;

import emoji.model.RecentEmojis;
import emoji.model.StickerList;

public class TextLengthUtils
{
	/**
	 * Filled only as Stickers are constructed and register themselves; before that no text
	 * matches.
	 */
	public static SpanTrie trie = new SpanTrie();
	
	/**
	 * Loads the emoji catalog. Its static blocks construct every Sticker, which fills the trie.
	 */
	public static void initialize()
	{
		getRecent();
	}
	
	public static RecentEmojis getRecent()
	{
		return app.emoji.EmojiData.recentEmojis;
	}
	
	/**
	 * Indexes 0 to 8 are valid; any other throws IllegalArgumentException.
	 */
	public static StickerList getCategory(int groupIndex)
	{
		StickerList group;
		switch (groupIndex)
		{
			case 0:
				group = getRecent();
				break;
			case 1:
				group = app.emoji.EmojiData.smileys;
				break;
			case 2:
				group = app.emoji.EmojiData.animals;
				break;
			case 3:
				group = app.emoji.EmojiData.food;
				break;
			case 4:
				group = app.emoji.EmojiData.activities;
				break;
			case 5:
				group = app.emoji.EmojiData.travel;
				break;
			case 6:
				group = app.emoji.EmojiData.objects;
				break;
			case 7:
				group = app.emoji.EmojiData.symbols;
				break;
			case 8:
				group = app.emoji.EmojiData.flags;
				break;
			default:
				throw new IllegalArgumentException();
		}
		return group;
	}
	
	public static android.text.SpannableStringBuilder createSpannable(android.content.Context context, CharSequence charSequence, int startIndex, int size, boolean placeholder)
	{
		var spannableStringBuilder = new android.text.SpannableStringBuilder(charSequence == null ? "" : charSequence);
		applySpans(context, spannableStringBuilder, startIndex, size, placeholder);
		return spannableStringBuilder;
	}
	
	public static boolean isEmojiOnly(android.text.SpannableStringBuilder builder)
	{
		// Only text shorter than 5 chars can qualify; null or longer text gives false and empty
		// text gives true. The scan steps one char at a time, so the low half of a surrogate pair
		// is also tested on its own.
		if (builder != null && builder.length() < 5)
		{
			for (int i = 0; i < builder.length(); i++)
			{
				var codePoint = Character.codePointAt(builder, i);
				if (Character.isLetterOrDigit(codePoint) || Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint))
					return false;
			}
			return true;
		}
		return false;
	}

	public static void applySpans(android.content.Context context, android.text.Spannable spannable, int startIndex, int size, boolean placeholder)
	{
		final int length = spannable.length();
		// Removing old EmojiSpans first keeps a rerun from stacking spans.
		for (var span : spannable.getSpans(0, length, EmojiSpan.class))
			spannable.removeSpan(span);
		var spanSize = new AtomicInteger();
		for (int i = 0; i < length; i += spanSize.get())
		{
			int codePoint = Character.codePointAt(spannable, i), codePoint2 = 0;
			var node = trie.getNode(codePoint);
			Sticker match;
			// The sticker id serves as the span's drawable resource id, and id 0 counts as no
			// match, advancing one code point. E.g. "a" then a registered 4-char sticker: 'a'
			// advances 1 and the span covers [1, 5).
			if (node != null && (match = node.match(spannable, codePoint, i)) != null)
			{
				codePoint2 = match.getCodePoint();
				spanSize.set(match.length);
			}
			if (codePoint2 == 0)
				spanSize.set(Character.charCount(codePoint));
			if (codePoint2 > 0)
				spannable.setSpan(new EmojiSpan(context, codePoint2, size, placeholder), i, i + spanSize.get(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public static int countEmoji(String charSequence)
	{
		var spannable = new SpannableString(charSequence);
		var size = 0;
		var length = spannable.length();
		var spanSize = new AtomicInteger();
		for (int i = 0; i < length; i += spanSize.get())
		{
			int codePoint = Character.codePointAt(spannable, i), codePoint2 = 0;
			var node = trie.getNode(codePoint);
			Sticker match;
			if (node != null && (match = node.match(spannable, codePoint, i)) != null)
			{
				codePoint2 = match.getCodePoint();
				spanSize.set(match.length);
			}
			if (codePoint2 == 0)
				spanSize.set(Character.charCount(codePoint));
			// Each step adds one, for a matched sticker or a lone code point alike; "ab" plus one
			// sticker gives 3.
			size += 1;
		}
		return size;
	}
}
