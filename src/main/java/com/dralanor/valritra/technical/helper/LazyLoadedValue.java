package com.dralanor.valritra.technical.helper;

/**
 * A value computed by load on the first get and kept afterwards.
 */
public abstract class LazyLoadedValue<T> {

	private T value;

	public final T get() {
		// A null result from load is not kept, so load runs again on the next get.
		if (value == null) {
			value = load();
		}
		return value;
	}

	public abstract T load();
}
