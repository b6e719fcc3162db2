/*
 * Looks up form fields in a FieldList by name and builds each field's default from a RecordValue,
 * read under the field's label. Values pass through normalize unchanged, and no set of allowed
 * values is offered.
 */
package app.cart.view;

import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.field.RecordValue;
import app.form.state.FieldProvider;

import java.util.Set;

public class CatalogAttributeProvider implements FieldProvider
{
  public final FieldList store;
  public final RecordValue converter;

  public CatalogAttributeProvider(CatalogPagerController pagerController, FieldList store, RecordValue converter)
  {
    this.store = store;
    this.converter = converter;
  }

  @Override
  public BaseField getAttribute(String name)
  {
    // The name is turned into a position with indexOf, and that position indexes the fields array
    // directly.
    return store.fields[store.indexOf(name)];
  }

  @Override
  public String normalize(String value)
  {
    return value;
  }

  @Override
  public Object getDefault(String key)
  {
    BaseField field = store.fields[store.indexOf(key)];

    // Without a converter there is no value, and the default is null.
    return field.unwrapValue((converter == null) ? null : converter.getValue(field.getLabel()));
  }

  @Override
  public Set<String> getAllowedValues(String key)
  {
    return null;
  }
}
