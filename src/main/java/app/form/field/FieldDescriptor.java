/*
 * Splits a token array into a descriptor name, which is the first token, and named parameters
 * parsed from the remaining tokens as FieldSpec values, kept in the order the key-value parser
 * returns them.
 */
package app.form.field;

import app.util.TextUtils2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FieldDescriptor {

  public FieldDescriptor(String[] tokens) {
    this.name = tokens[0];
      if (tokens.length <= 1)
        this.params = Collections.emptyMap();
      else {
        String[] atoms = new String[tokens.length - 1];
        System.arraycopy(tokens, 1, atoms, 0, atoms.length);
        Map<String, String> map = TextUtils2.parseKeyValues(atoms);
        this.params = new LinkedHashMap<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
          String key = entry.getKey().trim();
          String eval = entry.getValue();
          FieldSpec fspec = null;
          if (eval != null)
            try {
              fspec = new FieldSpec(eval);
            } catch (Exception ignored) {
            } // simply ignore the parameter
          // An entry is dropped when its trimmed key is empty, its value is null or its value is
          // not a valid FieldSpec.
          if (key.length() > 0 && fspec != null)
            this.params.put(key, fspec);
        }
      }
  }

  public final String name;
  public final Map<String, FieldSpec> params;
}
