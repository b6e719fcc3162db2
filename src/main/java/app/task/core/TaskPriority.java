/*
 * Task.compareTo sorts higher ordinals first, so IMMEDIATE precedes LOW.
 */
package app.task.core;

public enum TaskPriority {
    LOW,
    NORMAL,
    HIGH,
    IMMEDIATE
}
