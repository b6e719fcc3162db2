/*
 * Supplies new random token strings through one method.
 */
package core.ids;

/**
 * The platform object as a source of new random ids.
 */
public interface IdGenerator {

    String newRandomToken();
}
