/*
 * Callback taking one boolean, the checked state sent by CheckBoxConfirmListener.
 */
package app.dialog;

public interface CheckedCallback {
   void accept(boolean checked);
}
