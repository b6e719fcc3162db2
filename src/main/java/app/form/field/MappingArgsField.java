/*
 * Works like MappingField under its own type; copyWith rebuilds this subclass, so the
 * "mappingArgs" type and the class survive copying.
 */
package app.form.field;

import java.util.Iterator;

/**
 * Mapping field of type "mappingArgs": its lines are arguments passed on with the mapping.
 */
public class MappingArgsField extends MappingField {

   public MappingArgsField(KeyedValue context, String[] values) {
      super(context, "mappingArgs", values);
   }

   public MappingArgsField(KeyedValue context, Iterator<String> iterator) {
      super(context, "mappingArgs", iterator);
   }

   @Override
   public BaseField copyWith(KeyedValue newContext) {
      return new MappingArgsField(newContext, this.values);
   }
}
