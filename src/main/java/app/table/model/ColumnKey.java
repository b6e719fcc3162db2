/*
 * Sortable column key; ColumnMap and the group classes cast every key to CellKey.
 */
package app.table.model;

public abstract interface ColumnKey
  extends Comparable<ColumnKey>
{}
