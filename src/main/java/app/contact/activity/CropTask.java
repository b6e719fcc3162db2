/*
 * Marker type for Runnable tasks passed to CropLauncher; it adds no methods.
 */
package app.contact.activity;

public interface CropTask extends Runnable {

}
