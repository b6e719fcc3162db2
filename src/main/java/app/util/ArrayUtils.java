/*
 * Static helpers that treat arrays as values: each insert or removal builds a new array with
 * System.arraycopy and returns it, and a lookup that finds nothing returns the input array itself.
 * The sorted variants share one binary-search contract, where a miss encodes -(insertion point +
 * 1) and the reversed flag selects which sort order is searched.
 */
package app.util;

import java.lang.reflect.Array;

public class ArrayUtils {

	public static final long[] EMPTY_LONGS = new long[0];
	public static final String[] EMPTY_STRINGS = new String[0];
	public static final int[] EMPTY_INTS = new int[0];

	// Inserts the value at its sorted position unless it is already present.
	public static int[] insertSortedInt(final int[] a, final int value,
			final boolean reversed) {
		// On a miss the loop ends with index -(left + 1); e.g. left 2 gives -3, and insertAt below
		// recovers 2. A value already present returns the same array, so duplicates are never
		// added.
		int left = 0;
		int right = a.length - 1;
		int index;
		while (true) {
			if (left > right) {
				index = -(left + 1);
				break;
			}
			index = left + ((right - left) / 2);
			// The sign picks the half: positive searches left and negative searches right.
			// reversed swaps the arguments, so the array must be sorted in the order
			// Utils.compareInts implies for that flag.
			final int comparison = reversed ? Utils.compareInts(a[index],
					value) : Utils.compareInts(value, a[index]);
			if (comparison > 0) {
				right = index - 1;
			} else if (comparison < 0) {
				left = index + 1;
			} else {
				break;
			}
		}
		if (index < 0) {
			final int insertAt = -index - 1;
			final int size = a.length;
			final int[] b = new int[size + 1];
			System.arraycopy(a, 0, b, 0, insertAt);
			b[insertAt] = value;
			System.arraycopy(a, insertAt, b, insertAt + 1, size - insertAt);
			return b;
		}
		return a;
	}

	/**
	 * E.g. removing 7 from {9, 7, 5}: location is 1, the first copy keeps {9}, and the second
	 * moves the single element after it, giving {9, 5}.
	 */
	public static long[] removeSortedLong(final long[] arr, final long value,
			final boolean reverse) {
		final int location = binarySearchLong(arr, value, reverse);
		if (location >= 0) {
			final int len = arr.length - 1;
			final long[] newarr = new long[len];
			System.arraycopy(arr, 0, newarr, 0, location);
			System.arraycopy(arr, (location + 1), newarr, location, len
					- location);
			return newarr;
		}
		return arr;
	}

	/**
	 * A linear scan with Utils.equalsSafe, so the array need not be sorted.
	 */
	public static <T> boolean containsElement(final T[] arr, final T value) {
		for (final T t : arr) {
			if (Utils.equalsSafe(t, value)) {
				return true;
			}
		}
		return false;
	}

	// With ignoreCase, letters match regardless of case.
	public static boolean contains(final String[] arr, final String value, final boolean ignoreCase) {
		for (final String s : arr) {
			if (ignoreCase ? Utils.equalsIgnoreCaseSafe(s, value) : Utils.equalsSafe(s, value)) {
				return true;
			}
		}
		return false;
	}

	public static <T> int indexOfElement(final T[] arr, final T value) {
		for (int i = 0; i < arr.length; i++) {
			final T element = arr[i];
			if (Utils.equalsSafe(value, element)) {
				return i;
			}
		}
		return -1;
	}

	public static <T extends Comparable<T>> T[] removeSortedElement(final T[] arr,
			final T value, final boolean reversed) {
		final int location = binarySearchElement(arr, value, reversed);
		return (location >= 0) ? removeElementAt(arr, location) : arr;
	}

	/**
	 * By the Comparable contract, with reversed false a value greater than the middle element
	 * moves the search left, so the array must be in descending order; reversed true expects
	 * ascending.
	 */
	public static <T extends Comparable<T>> int binarySearchElement(
			final T[] arr, final T value, final boolean reversed) {
		int left = 0;
		int right = arr.length - 1;
		while (left <= right) {
			final int point = right - left;
			final int middle = left + (point / 2);
			final T t = arr[middle];
			final int comparison = reversed ? t.compareTo(value) : value
					.compareTo(t);
			if (comparison > 0) {
				right = middle - 1;
			} else if (comparison < 0) {
				left = middle + 1;
			} else {
				return middle;
			}
		}
		return -(left + 1);
	}

	public static int binarySearchLong(final long[] arr, final long value,
			final boolean reversed) {
		int left = 0;
		int right = arr.length - 1;
		while (left <= right) {
			final int point = right - left;
			final int middle = left + (point / 2);
			final int comparison = reversed ? Utils.compareLong(arr[middle],
					value) : Utils.compareLong(value, arr[middle]);
			if (comparison > 0) {
				right = middle - 1;
			} else if (comparison < 0) {
				left = middle + 1;
			} else {
				return middle;
			}
		}
		return -(1 + left);
	}

	public static <T> T[] appendObject(final T[] arr, final T value) {
		final int len = arr.length;
		// Building the array from the input's runtime component type keeps, e.g., a String[] a
		// String[], so the T[] returned is real and not an Object[].
		@SuppressWarnings("unchecked")
		final T[] newarr = (T[]) Array.newInstance(arr.getClass()
				.getComponentType(), len + 1);
		System.arraycopy(arr, 0, newarr, 0, len);
		newarr[len] = value;
		return newarr;
	}

	/**
	 * location must lie in 0..length, or arraycopy throws.
	 */
	public static long[] insertLong(final long[] arr, final int location,
			final long value) {
		final int size = arr.length;
		final long[] newarr = new long[size + 1];
		System.arraycopy(arr, 0, newarr, 0, location);
		newarr[location] = value;
		System.arraycopy(arr, location, newarr, location + 1, size - location);
		return newarr;
	}

	public static int[] appendInt(final int[] arr, final int value) {
		final int len = arr.length;
		final int size = arr.length;
		final int[] newarr = new int[size + 1];
		System.arraycopy(arr, 0, newarr, 0, len);
		newarr[len] = value;
		System.arraycopy(arr, len, newarr, len + 1, size - len);
		return newarr;
	}

	public static <T extends Comparable<T>> boolean containsSortedElement(
			final T[] arr, final T value, final boolean reverse) {
		return binarySearchElement(arr, value, reverse) >= 0;
	}

	public static <T> T[] appendElement(final T[] arr, final T value) {
		final int last = arr.length;
		return insertElement(arr, last, value);
	}

	public static <T> T[] insertElement(final T[] arr, final int location,
			final T value) {
		final int size = arr.length;
		@SuppressWarnings("unchecked")
		final T[] newarr = (T[]) Array.newInstance(arr.getClass()
				.getComponentType(), size + 1);
		System.arraycopy(arr, 0, newarr, 0, location);
		newarr[location] = value;
		System.arraycopy(arr, location, newarr, location + 1, size - location);
		return newarr;
	}

	/**
	 * location must lie in 0..length-1; the second copy shifts the tail left by one.
	 */
	public static <T> T[] removeElementAt(final T[] arr, final int location) {
		final int len = arr.length - 1;
		@SuppressWarnings("unchecked")
		final T[] newarr = (T[]) Array.newInstance(arr.getClass()
				.getComponentType(), len);
		System.arraycopy(arr, 0, newarr, 0, location);
		System.arraycopy(arr, (location + 1), newarr, location, len - location);
		return newarr;
	}
}
