/*
 * Defines a field whose allowed values are paths in an IndentedTree, held as StringValue text. The
 * tree is built from a serialized text entry or an array of lines. copyWith shares it with copies,
 * and writeTo writes it back through toText. parseStrict accepts a string only if it is a key of
 * the tree's path index. Every display form simply returns the stored string.
 */
package app.form.field;

import app.tree.IndentedTree;
import app.tree.TreeNode;
import app.ui.util.ActivityLauncher;
import contact.ListSerializer;
import java.util.Iterator;
import java.util.Map;

public class LookupField extends BaseField implements Marker
{
  public IndentedTree lookup;

  public LookupField(KeyedValue context)
  {
    super(context, "8");
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    LookupField copy = new LookupField(context);
    // The copy refers to the same tree object, so changes to the tree show in both fields.
    copy.lookup = lookup;
    return copy;
  }

  @Override
  public String asText(FieldValue fieldValue)
  {
    return ((StringValue) fieldValue).value;
  }

  @Override
  public String asPlain(FieldValue fieldValue)
  {
    return ((StringValue) fieldValue).value;
  }

  @Override
  public Object asRaw(FieldValue fieldValue)
  {
    return ((StringValue) fieldValue).value;
  }

  public IndentedTree getLookup()
  {
    return lookup;
  }

  public LookupField(KeyedValue fieldkind, Iterator<String> iter)
  {
    super(fieldkind, "8");
    lookup = new IndentedTree(iter.next());
  }

  @Override
  public FieldValue wrapValue(Object obj)
  {
    if (obj instanceof String)
    {
      return new StringValue((String) obj);
    }
    else
    {
      // Any argument that is not a String is cast to IndentedTree and stored as its text form;
      // other types throw ClassCastException.
      IndentedTree ind = (IndentedTree) obj;
      return new StringValue(ind.toText());
    }
  }

  @Override
  public FieldValue fromString(String sourceString)
  {
    return new StringValue(sourceString);
  }

  public LookupField(KeyedValue fieldkind, String[] lines)
  {
    super(fieldkind, "8");
    lookup = new IndentedTree(lines);
  }

  @Override
  public FieldValue parseStrict(String s, String[] outError)
  {
    try
    {
      TreeNode root = lookup;
      boolean valid = false;
      // A null tree rejects every input. Exceptions thrown while indexing are caught and treated
      // the same way.
      if (root != null)
      {
        Map<String, TreeNode> map = root.indexByPath();
        valid = map.containsKey(s);
      }
      if (valid)
        return new StringValue(s);
      outError[0] = ActivityLauncher.invalidValueText;
      return null;
    }
    catch (Exception e)
    {
      outError[0] = ActivityLauncher.invalidValueText;
      return null;
    }
  }

  @Override
  public void writeTo(ListSerializer out)
  {
    out.appendString(context.serialize());
    out.appendString(type);
    out.appendString(lookup.toText());
  }
}
