/*
 * Subclasses must supply accept; onThrow does nothing unless overridden.
 */
package ru.melnonex.pokemonfinder.utils;

/** Takes the result of a request, or what it failed with. */
public abstract class Consumer<T> {

    protected abstract void accept(T t);

    protected void onThrow(Throwable th) {
    }
}
