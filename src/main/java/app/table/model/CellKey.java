/*
 * Key for one table column: a name, an optional qualifier and a primary flag, compared, hashed and
 * printed through Utils helpers that accept null. Keys whose name and qualifier are swapped count
 * as equal, so the hash is built from the ordered pair.
 */
package app.table.model;

import app.util.StringInterner;
import app.util.Utils;

public class CellKey implements ColumnKey {
   public final boolean primary;
   public final String name;
   public String[] parts;
   public final String qualifier;
   public boolean hidden;
   public final int hash;

   /**
    * Name and qualifier are interned for storage, but the hash is taken from the strings as passed
    * in.
    */
   public CellKey(StringInterner context, boolean primary, String first, String second) {
      this.primary = primary;
      this.name = context.intern(first);
      this.qualifier = context.intern(second);
      // order the pair so that swapped name/qualifier keys, which are equal, hash alike
      if (Utils.compareStrings(first, second) > 0) {
         String swap = first;
         first = second;
         second = swap;
      }

      int firstHash = Utils.hashCodeSafe(first);
      this.hash = Utils.hashCodeSafe(second) * 13 + firstHash;
   }

   /**
    * Only primary keys can match, and the value may equal either the name or the qualifier.
    */
   public final boolean matchesName(String value) {
      return this.primary && (Utils.equalsSafe(this.qualifier, value) || Utils.equalsSafe(this.name, value));
   }

   public boolean isSingle() {
      return this.qualifier == null;
   }

   /**
    * True for a primary key when either part equals one of three id names, ignoring case.
    */
   public boolean isPostId() {
      return this.primary && (Utils.equalsIgnoreCaseSafe(this.qualifier, "@PostId") || Utils.equalsIgnoreCaseSafe(this.name, "@PostId") || Utils.equalsIgnoreCaseSafe(this.qualifier, "postId") || Utils.equalsIgnoreCaseSafe(this.name, "postId") || Utils.equalsIgnoreCaseSafe(this.qualifier, "pollId") || Utils.equalsIgnoreCaseSafe(this.name, "pollId"));
   }

   public boolean isNamed() {
      return this.matchesName("@Name");
   }

   /**
    * Primary flags must agree; if the names match, the qualifiers decide, otherwise the keys match
    * only when crossed, so ("a","b") equals ("b","a").
    */
   public boolean equals(Object other) {
      if(other instanceof CellKey) {
         CellKey otherKey = (CellKey)other;
         return this.primary != otherKey.primary?false:(!Utils.equalsSafe(this.name, otherKey.name)?Utils.equalsSafe(this.qualifier, otherKey.name) && Utils.equalsSafe(this.name, otherKey.qualifier):Utils.equalsSafe(this.qualifier, otherKey.qualifier));
      } else {
         return false;
      }
   }

   public int hashCode() {
      return this.hash;
   }

   /**
    * Orders by name, then by qualifier; the cast means a ColumnKey that is not a CellKey throws
    * ClassCastException.
    */
   public int compareTo(ColumnKey other) {
      CellKey otherKey = (CellKey)other;
      int result = Utils.compareStrings(this.name, otherKey.name);
      return result == 0?Utils.compareStrings(this.qualifier, otherKey.qualifier):result;
   }

   /**
    * toString joins the two parts with a dot, while fullName joins them with a slash; a single key
    * prints just its name.
    */
   public String toString() {
      return this.qualifier == null?this.name:this.name + "." + this.qualifier;
   }

   public String fullName() {
      return this.qualifier == null?this.name:this.name + "/" + this.qualifier;
   }
}
