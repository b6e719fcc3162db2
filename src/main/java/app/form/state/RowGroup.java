/*
 * Groups the forms that share one position in a controller, in the order they were added, with one
 * selected index into them. Name, label and common maximum length are computed lazily and cached,
 * and addItem resets those caches so they are rebuilt. Neighbouring forms come from the
 * controller's two linkers through key and title. collectDisplayed writes a list of values into
 * matching cells across the items from a start index and across those neighbours.
 */
package app.form.state;

import app.form.page.SelectorFormBridge;
import app.util.ArrayUtils;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RowGroup {
      public final FormController owner;

      public int selectedIndex;
      public int level;
      public boolean collapsed;

      public FormField[] items = new FormField[0];
      public Integer count;
      public boolean countDirty = true;
      public String cachedName;
      public String cachedLabel;
      public String key;
      public String title;
      public Siblings group;

      public RowGroup(FormController owner) {
          this.owner = owner;
      }


      public void addItem(FormField subsection) {
          // The new item's index is its position before the append, and it takes this group's
          // level as its page index.
          subsection.index = this.items.length;
          subsection.pageIndex = this.level;
          this.items = ArrayUtils.appendElement(this.items, subsection);
          this.cachedName = null;
          this.cachedLabel = null;
          countDirty = true;
      }

       // common maxLength of all items, or null if they differ
       public Integer getCount()
      {
          // Example: maxLength 40, 40, 40 gives 40; 40, 40, 60 gives null at the third item; an
          // empty group gives null. The result is reused until addItem marks it dirty.
          if (countDirty) {
              FormField[] selected = items;
              int selectedCount = selected.length;
              if (selectedCount == 0)
              {
                  count = null;
              }
              else
              if (selectedCount == 1)
              {
                  count = selected[0].maxLength;
              }
              else
              {
                  count = selected[0].maxLength;
                  for (int i = 1; i < selectedCount; i++) {
                      if (!Utils.equalsSafe(this.count, items[i].maxLength)) {
                          count = null;
                          break;
                      }
                  }
              }
              countDirty = false;
          }

          return this.count;
      }

       public FormField getCurrent() {
           // Throws if items is empty or selectedIndex is out of range.
           return this.items[this.selectedIndex];
       }

       public Siblings getGroup() {
           // Built once and cached, so later changes to key or title do not rebuild it.
           if  (this.group == null)
           {
               this.group = new Siblings(this.owner.requiredFields.getFormItem(this.key), this.owner.optionalFields.getFormItem(this.title));
           }
           return this.group;
       }

       // first item label found, else the common prefix of the item names
       public String getName()
       {
           if (this.cachedName == null)
           {
               // Stops at the first non-null label. If every label is null, cachedName ends null.
               for (int i = 0, length = this.items.length; i < length; i++)
               {
                   this.cachedName = items[i].label;
                   if (this.cachedName != null)
                       break;
               }
           }
           if (this.cachedName == null) {
               // The fallback is built from the item names by TextUtils2.commonPrefix, then
               // trimmed, and kept in cachedLabel until addItem clears it.
               if (this.cachedLabel == null) {
                   String[] names = new String[this.items.length];

                   for (int j = 0, length = names.length; j < length; j++) {
                       names[j] = this.items[j].name;
                   }
                   this.cachedLabel = TextUtils2.commonPrefix(Arrays.copyOf(names, names.length)).trim();
               }
               this.cachedName = this.cachedLabel;
           }

           return this.cachedName;
       }

       public boolean anyItemChanged()
       {
           // True as soon as any item has a value; an empty group gives false.
           for (FormField item : this.items)
               if (item.hasValue())
                   return true;

           return false;
       }

        public  boolean hasNext()
        {
            // False for an empty group too, since length - 1 is then -1.
            return this.selectedIndex < this.items.length - 1;
        }


        public FormField nextItem()
        {
            // Call only when hasNext is true, or the index runs past the end.
            return this.items[this.selectedIndex + 1];
        }

        public void notifyOwner() {
              final FormController.Owner host;
              // Acts only when the controller has an owner, which is cast to SelectorFormBridge.
              if ((host = this.owner.owner) != null)
              {
                  ((SelectorFormBridge) host).reloadCurrentPage();
              }
        }


        public boolean isRepeating() {
            // Needs more than two items, so a group of exactly two is not repeating.
            return items.length > 2;
        }

        public int indexOf(String objectName)
        {
            for (int i = 0; i < items.length; i++)
            {
                if  (items[i].name.equals(objectName))
                  return i;
            }
            // An unmatched name returns 0, the same as a match at the first item.
            return 0;
        }


        public void setCollapsed(boolean b) {
            this.collapsed = b;
        }

        /**
         * Counts cells whose label equals type, ignoring case, over items from index i to the end.
         * An i at or past the length gives 0.
         */
        public int countMatches(int i, String type) {
            int result = 0;
            for (int j = i; j < items.length; j++)
            {
                FormField entry = this.items[j];
                int matchCount = 0;
                for (BoundField tuple : entry.getCells())
                {
                    String label = tuple.definition.getLabel();
                    if  (label.equalsIgnoreCase(type))
                        ++matchCount;
                }
                result += matchCount;
            }
            return result;
        }

        public void collectDisplayed(int i, String type, List<String> matches) {
            List<BoundField> result = new ArrayList<>();
            for (int j = i; j < this.items.length; j++)
            {
                FormField entry = this.items[j];
                result.addAll(entry.getCellsByType(type));
            }
            // The neighbours' cells are added after the items' cells, so they take the later
            // values.
            if (this.getGroup() != null)
            {
                Siblings sub = this.getGroup();
                if  (sub.previous != null)
                     result.addAll(sub.previous.getCellsByType(type));
            if (sub.next != null)
                result.addAll(sub.next.getCellsByType(type));
            }

             // Values are paired by position. With 5 cells and 3 matches, the first 3 cells are
             // set and the rest are left alone; extra matches are ignored.
             int length = result.size();
            if (length > 0)
                for (int j = 0; j < matches.size() && j < length; j++)
                {
                    result.get(j).setValue(matches.get(j));
                }
        }

        public void select(int index)
        {
            // Marks only the item at index as dirty and clears the rest, so an out-of-range index
            // clears them all.
            for (int i = 0; i < this.items.length; i++)
                if (i == index)
                    this.items[i].dirty = true;
                else
                    this.items[i].dirty = false;
        }
}
