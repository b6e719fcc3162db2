/*
 * Static helpers for null-safe comparison and equality, hashing, date and size formatting, MD5 hex
 * digests, int array and list conversion, color strings and runtime assertions. The helpers do not
 * depend on one another. The compare methods return -1, 0 or 1, except where they defer to
 * String.compareTo or compareToIgnoreCase.
 */
package app.util;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Utils {

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);

    /*
     * Random
     */

    static {
        new Random(System.currentTimeMillis());
    }

    /*
     * Null comparing
     */

    public static int compareNullable(Long l1, Long l2) {
        // Null sorts before any value, and two nulls are equal.
        if (l1 == null && l2 == null) {
            return 0;
        } else if (l1 == null) {
            return -1;
        } else if (l2 == null) {
            return 1;
        } else {
            return compareLong(l1, l2);
        }
    }

    /**
     * Two nulls are equal, and a null against a non-null is unequal without calling equals.
     */
    public static boolean equalsSafe(Object value1, Object value2) {
        if (value1 == null) {
            return value2 == null;
        } else {
            return value2 != null && value1.equals(value2);
        }
    }

    public static boolean equalsIgnoreCaseSafe(String value1, String value2) {
        if (value1 == null) {
            return value2 == null;
        } else {
            return value2 != null && value1.equalsIgnoreCase(value2);
        }
    }

    /**
     * Uses the same null ordering as compareNullable: null comes first and two nulls are equal.
     */
    public static int compareStrings(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null) ? 0 : -1;
        } else {
            if (s2 == null) {
                return 1;
            } else {
                return s1.compareTo(s2);
            }
        }
    }

    public static int compareStringsIgnoreCase(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null) ? 0 : -1;
        } else {
            if (s2 == null) {
                return 1;
            } else {
                return s1.compareToIgnoreCase(s2);
            }
        }
    }

    /*
     * Hashcode helper
     */

    public static int hashAll(Object... values) {
        // Arrays.hashCode hashes null elements as 0.
        return Arrays.hashCode(values);
    }

    public static int hashCodeSafe(Object value) {
        return value != null ? value.hashCode() : 0;
    }

    /*
     * Date format
     */

    public static String formatDate(Date date) {
        // The epoch instant prints as 0, and a null date throws NullPointerException.
        return date.getTime() == 0 ? "0" : DATE_FORMAT.format(date);
    }

    /**
     * An interrupt ends the sleep early without rethrowing.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }

    }

    public static String formatSize(long size) {
        long tmp = 1048576;
        // Integer division truncates before rounding. So 1,572,864 bytes give 1 MB, and 2,047
        // bytes give 1 KB.
        int sizeMb = Math.round(size / tmp);
        if (sizeMb == 0) {
            int sizeKb = Math.round(size / 1024);
            // Anything below one kilobyte is reported as 1 KB
            return sizeKb == 0 ? "1 KB" : sizeKb + " KB";
        }
        return sizeMb + " MB";
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lower-case hex characters. Any failure,
     * including a null s, is rethrown as RuntimeException.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                int h = 0xFF & aMessageDigest;
                // Pads single-digit bytes so each byte takes two characters: 0x0a becomes 0a.
                if (h < 0x10) {
                    hexString.append('0');
                }
                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * A null list gives an empty array. A null element throws NullPointerException when unboxed.
     */
    public static int[] toIntArray(List<Integer> integerList) {
        int[] rv = new int[integerList == null ? 0 : integerList.size()];
        if (integerList != null) {
            int i = 0;
            for (int val : integerList) {
                rv[i++] = val;
            }
        }
        return rv;
    }

    /**
     * A null array gives an empty list.
     */
    public static List<Integer> toIntegerList(int[] array) {
        List<Integer> rv = new ArrayList<>();
        if (array != null) {
            for (int i : array) {
                rv.add(i);
            }
        }
        return rv;
    }

    public static String toHexColor(int color) {
        // Keeps only the low 24 bits, so 0xFF336699 becomes #336699.
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static void assertTrue(boolean value) {
        if (!value) {
            throw new RuntimeException("Assertion true failed");
        }
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new RuntimeException("Assertion not null failed");
        }
    }

    /**
     * Compares references, not equals.
     */
    public static void assertSame(Object object1, Object object2) {
        if (object1 != object2) {
            throw new RuntimeException("Assertion same object failed");
        }
    }

    public static int compareInts(int a, int b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    public static int compareLong(long l1, long l2) {
        return l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
    }

    /**
     * Sorts false before true.
     */
    public static int compareBooleans(boolean b1, boolean b2) {
        return b1 == b2 ? 0 : (b1 ? 1 : -1);
    }

}
