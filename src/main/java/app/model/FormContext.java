package app.model;

import app.sync.model.FormattedText;

/**
 * The platform object as the form logic uses it.
 */
public interface FormContext {

    void logError(Throwable ex, String messageFormat, Object... args);

    FormattedText wrapText(String text);

    FormattedText resolveAlias(String text);
}
