/*
 * Declares the camera variant of StringArrayField, built from explicit strings or a serialized
 * iterator. copyWith passes a fresh Arrays.copyOf clone of values, not the array itself.
 */
package app.form.field;

import java.util.Arrays;
import java.util.Iterator;

public class CameraField extends StringArrayField
{
  public CameraField(KeyedValue context, String[] args)
  {
    super(context, "camera", args);
  }

  @Override
  public BaseField copyWith(KeyedValue context)
  {
    return new CameraField(context, Arrays.copyOf(values, values.length));
  }

  public CameraField(KeyedValue ctx, Iterator<String> iter)
  {
    super(ctx, "camera", iter);
  }

}
