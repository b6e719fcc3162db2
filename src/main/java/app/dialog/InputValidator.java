/*
 * Single-method callback taking the raw typed text and returning nothing.
 */
package app.dialog;

/**
 * Checks a value typed into an input dialog and applies it when it is acceptable.
 */
public interface InputValidator {
    void validateInput(String data);
}
