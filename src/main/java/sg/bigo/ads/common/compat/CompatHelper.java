package sg.bigo.ads.common.compat;

import java.util.StringJoiner;

import kotlinx.serialization.internal.ClassValueCache$initClassValue$1;
import kotlinx.serialization.internal.ClassValueParametrizedCache$initClassValue$1;

/** Compatibility-related helpers. */
public final class CompatHelper {

    /**
     * Get cached value.
     *
     * @param cache The cache holding values to initialize.
     * @param key   The key corresponding to value.
     * @return The cached value.
     */
    public static Object getCached(ClassValueCache$initClassValue$1 cache, Class key) {
        // This method adds no checks of its own, so what happens for a key that is not yet cached
        // is decided by the cache's get.
        return cache.get(key);
    }

    /**
     * Get cached value using key with parameter.
     *
     * @param cache The cache holding values to initialize.
     * @param key   The key corresponding to value.
     * @return The cached value.
     */
    public static Object getCached(ClassValueParametrizedCache$initClassValue$1 cache, Class key) {
        // Same delegation as the other overload, for the parametrized cache type.
        return cache.get(key);
    }

    /**
     * Create a new StringJoiner.
     *
     * @param delimiter a sequence of characters that is used to separate each of the elements in the resulting String.
     * @param prefix    the sequence of characters to be used at the beginning of the joined result
     * @param suffix    the sequence of characters to be used at the end of the joined result
     * @return A new StringJoiner.
     */
    public static StringJoiner newJoiner(CharSequence delimiter, CharSequence prefix, CharSequence suffix) {
        // StringJoiner rejects a null delimiter, prefix or suffix with NullPointerException. With
        // no elements added, the result is just prefix plus suffix, so "[" and "]" give "[]".
        return new StringJoiner(delimiter, prefix, suffix);
    }
}
