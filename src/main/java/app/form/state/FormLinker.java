/*
 * Keeps a name-to-form map built by linking a controller's row groups to forms through a rename
 * table. The forward flag decides whether a linked group records the entry name as its key or as
 * its title. Those are the values RowGroup.getGroup passes to getFormItem.
 */
package app.form.state;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormLinker {

    public Map<String, FormField> linksByName;
    public final boolean forward;

    public FormLinker(boolean forward) {
        linksByName = new LinkedHashMap(1);
        this.forward = forward;
    }

     public FormField getFormItem(String formName)
    {
        return linksByName.get(formName);
    }


    /**
     * Groups whose name has no rename, or whose renamed entry is absent from formMap, are skipped.
     * A found entry always has its owner set to section, but only the first entry under a name is
     * stored, and only that first store clears section.visibleForms.
     */
    public void linkSection(FormController section, Map<String, String> renames, Map<String, FormField> formMap) {
        for (int i = 0; i < section.forms.length; i++)
        {
             RowGroup sibling = section.forms[i];
             String entryName = renames.get(sibling.getName());
            if  (entryName != null)
            {
                FormField entry = formMap.get(entryName);
                if  (entry != null)
                {
                    entry.owner = section;
                    if (!this.linksByName.containsKey(entryName))
                    {
                        linksByName.put(entryName, entry);
                        section.visibleForms = null;
                    }
                    if (this.forward)
                        sibling.key = entryName;
                    else
                        sibling.title = entryName;
                }

            }
        }
    }

}
