/*
 * Empty abstract base for Token, with no state or behavior.
 */
package app.token;

public abstract class Value {}
