/*
 * Empty type with no fields or methods, carrying no data.
 */
package app.message.dto;

public class MessageAckDto {
}
