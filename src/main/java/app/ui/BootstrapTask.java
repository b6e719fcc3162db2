/*
 * Runnable that makes one national-format call through PhoneNumberUtil, so the library's first-use
 * setup happens when this task runs rather than at the first real format. Any failure is logged
 * through AppLogger.logError instead of being thrown.
 */
package app.ui;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public final class BootstrapTask implements Runnable {

    @Override
    public void run() {
        try {
            // Formats a sample number once; the result is not used.
            Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
            number.setCountryCode(1);
            number.setNationalNumber(4699397307L);
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            util.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (Exception ex) {
            AppLogger.logError(ex, "AndroidPlus.bootstrap");
        }
    }
}
