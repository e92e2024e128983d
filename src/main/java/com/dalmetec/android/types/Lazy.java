package com.dalmetec.android.types;

/**
 * Helper class for thread-safe lazy loaded
 * properties. This class uses the Generator.generate()
 * method to create a value on the first call to getValue(),
 * and all subsequent calls will return the cached object until
 * clearValue() is invoked.
 *
 * @param <T> The type of the value to lazy load
 */
public final class Lazy<T> {

    /**
     * Null means "not yet generated", so a generator that returns null is called again on every
     * getValue() and hasValue() stays false.
     */
    private T instance;
    private Generator<T> gen;

    public interface Generator<T> {
        T generate();
    }

    /**
     * Constructs a new Lazy Type with the
     * specified generator argument
     *
     * @param gen generator used to create value
     */
    public Lazy(Generator<T> gen) {
        this.gen = gen;
    }

    /**
     * Retrieves the cached value, or will generate the value
     * using the specified gen given at construction if no value
     * is cached
     * @return The lazy loaded value
     */
    public synchronized T getValue() {
        if(this.instance == null) {
            this.instance = this.gen.generate();
        }
        return this.instance;
    }

    /**
     * Determines if this type has a cached value, or if
     * the next call to getValue() will generate a value
     * @return True if this type has a cached value
     */
    public synchronized boolean hasValue() {
        return this.instance != null;
    }

    /**
     * Removes any cached value and forces this type
     * to lazy load upon the next call to getValue()
     */
    public synchronized void clearValue() {
        this.instance = null;
    }
}
