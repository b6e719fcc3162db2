/*
 * Each overload builds one Sticker from a drawable id and one to three code points and adds it to
 * the given group. The overloads differ only in how long the code-point sequence is.
 */
package c.a.a.a;

import app.emoji.Sticker;

import emoji.model.EmojiGroup;

/**
 * Adds one emoji of the fixed catalog to its group: the drawable that shows it and the code points
 * that spell it. Constructing the Sticker registers its code points for matching in text.
 */
public class a_2
{
	public static void a(int drawableId, int codePoint1, EmojiGroup group)
	{
		group.addSticker(new Sticker(drawableId, codePoint1));
	}

	public static void a(int drawableId, int codePoint1, int codePoint2, EmojiGroup group)
	{
		group.addSticker(new Sticker(drawableId, codePoint1, codePoint2));
	}

	public static void a(int drawableId, int codePoint1, int codePoint2, int codePoint3, EmojiGroup group)
	{
		group.addSticker(new Sticker(drawableId, codePoint1, codePoint2, codePoint3));
	}
}
