/*
 * Wraps a listener so an async caller can stop delivery: after kill, isAlive is false and
 * getListener returns null.
 */
package com.welvofen.privirel.player.model;

public class ListenerConnection<T>
{
    private boolean alive;
    private T listener;

    ListenerConnection(T listener)
    {
        this.listener = listener;
        alive = true;
    }

    public boolean isAlive()
    {
        return alive;
    }

    public void kill()
    {
        alive = false;
        listener = null;
    }

    public T getListener()
    {
        return listener;
    }
}
