/*
 * Sticker whose code point sequence goes into the shared trie of TextLengthUtils as soon as it is
 * built. The id is kept as the decimal unicode string of Emoji, and getCodePoint parses it back,
 * so getCodePoint returns the id passed to the constructor.
 */
package app.emoji;

import android.util.SparseArray;

import emoji.model.Emoji;

public class Sticker extends Emoji
{
	/**
	 * One to eight code points, set by the constructor used; both the trie path and length come
	 * from this array.
	 */
	public int[] codePoints;
	public int getCodePoint()
	{
		// Inverse of String.valueOf(id) in the constructors; e.g. id 42 is stored as "42" and
		// returned as 42.
		return Integer.parseInt(unicode);
	}
	/**
	 * Length of the sequence in UTF-16 chars, filled by register; it is how far a match advances
	 * through text.
	 */
	public int length;
	
	/**
	 * Every constructor fills codePoints before calling register, which reads the array.
	 */
	public Sticker(int id, int codePoint1)
	{
		super(String.valueOf(id));
		this.codePoints = new int[1];
		this.codePoints[0] = codePoint1;
		register();
	}
	public Sticker(int id, int codePoint1, int codePoint2)
	{
		super(String.valueOf(id));
		this.codePoints = new int[2];
		this.codePoints[0] = codePoint1;
		this.codePoints[1] = codePoint2;
		register();
	}
	public Sticker(int id, int codePoint1, int codePoint2, int codePoint3)
	{
		super(String.valueOf(id));
		this.codePoints = new int[3];
		this.codePoints[0] = codePoint1;
		this.codePoints[1] = codePoint2;
		this.codePoints[2] = codePoint3;
		register();
	}
	public Sticker(int id, int codePoint1, int codePoint2, int codePoint3, int codePoint4)
	{
		super(String.valueOf(id));
		this.codePoints = new int[4];
		this.codePoints[0] = codePoint1;
		this.codePoints[1] = codePoint2;
		this.codePoints[2] = codePoint3;
		this.codePoints[3] = codePoint4;
		register();
	}
	public Sticker(int id, int codePoint1, int codePoint2, int codePoint3, int codePoint4, int codePoint5)
	{
		super(String.valueOf(id));
		this.codePoints = new int[5];
		this.codePoints[0] = codePoint1;
		this.codePoints[1] = codePoint2;
		this.codePoints[2] = codePoint3;
		this.codePoints[3] = codePoint4;
		this.codePoints[4] = codePoint5;
		register();
	}
	public Sticker(int id, int codePoint1, int codePoint2, int codePoint3, int codePoint4, int codePoint5, int codePoint6)
	{
		super(String.valueOf(id));
		this.codePoints = new int[6];
		this.codePoints[0] = codePoint1;
		this.codePoints[1] = codePoint2;
		this.codePoints[2] = codePoint3;
		this.codePoints[3] = codePoint4;
		this.codePoints[4] = codePoint5;
		this.codePoints[5] = codePoint6;
		register();
	}
	public Sticker(int id, int codePoint1, int codePoint2, int codePoint3, int codePoint4, int codePoint5, int codePoint6, int codePoint7)
	{
		super(String.valueOf(id));
		this.codePoints = new int[7];
		this.codePoints[0] = codePoint1;
		this.codePoints[1] = codePoint2;
		this.codePoints[2] = codePoint3;
		this.codePoints[3] = codePoint4;
		this.codePoints[4] = codePoint5;
		this.codePoints[5] = codePoint6;
		this.codePoints[6] = codePoint7;
		register();
	}
	public Sticker(int id, int codePoint1, int codePoint2, int codePoint3, int codePoint4, int codePoint5, int codePoint6, int codePoint7, int codePoint8)
	{
		super(String.valueOf(id));
		this.codePoints = new int[8];
		this.codePoints[0] = codePoint1;
		this.codePoints[1] = codePoint2;
		this.codePoints[2] = codePoint3;
		this.codePoints[3] = codePoint4;
		this.codePoints[4] = codePoint5;
		this.codePoints[5] = codePoint6;
		this.codePoints[6] = codePoint7;
		this.codePoints[7] = codePoint8;
		register();
	}
	
	// Adds this sticker's code point sequence to the shared lookup trie and sums its char length
	public final void register()
	{
		if (TextLengthUtils.trie.nodes == null)
			TextLengthUtils.trie.nodes = new SparseArray<>();
		TextLengthUtils.trie.insert(this, 0);
		// A supplementary code point adds 2 and a BMP one adds 1; e.g. {0x1F44D, 0x1F3FB} gives 4
		// and {0x2764, 0xFE0F} gives 2. Because of +=, a second call would double length as well
		// as insert the sticker again.
		for (var cp : this.codePoints)
			this.length += Character.charCount(cp);
	}
}
