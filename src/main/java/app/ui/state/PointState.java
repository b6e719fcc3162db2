/*
 * Mutable holder of a position plus a flag marking it changed, initially false.
 */
package app.ui.state;

public class PointState
{
    public float posX;
    public float posY;
    public boolean changed = false;
}
