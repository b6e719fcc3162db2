/*
 * Works out a two-way difference of token arrays once, in the constructor, by running missingFrom
 * in both directions; the earlier tokens are read from the RosterFilter that the previous Tagged
 * value is cast to.
 */
package app.sync.model;

import app.db.roster.RosterFilter;
import app.token.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a roster change did: the tokens the new list added and the ones it dropped, compared with
 * the filter it replaced. A null previous filter counts as empty, and so does a null new list.
 */
public class PermissionSplit {
   public final Token[] added;
   public final Token[] removed;

   public PermissionSplit(Tagged previous, Token[] current) {
      // A non-null previous must be a RosterFilter, or the cast throws ClassCastException.
      Token[] before = previous == null ? new Token[0] : ((RosterFilter) previous).getUsers();
      Token[] after = current == null ? new Token[0] : current;
      // For example, before [a, b] and after [b, c] give added [c] and removed [a].
      this.added = missingFrom(before, after);
      this.removed = missingFrom(after, before);
   }

   public boolean isEmpty() {
      return added.length == 0 && removed.length == 0;
   }

   // The tokens of list that are not in base, in list order.
   private static Token[] missingFrom(Token[] base, Token[] list) {
      // Duplicates in base do not matter, but a token repeated in list appears repeatedly in the
      // result; null entries in list are always skipped.
      Set<Token> known = new HashSet<>(Arrays.asList(base));
      List<Token> out = new ArrayList<>();
      for (Token token : list) {
         if (token != null && !known.contains(token)) {
            out.add(token);
         }
      }
      return out.toArray(new Token[0]);
   }
}
