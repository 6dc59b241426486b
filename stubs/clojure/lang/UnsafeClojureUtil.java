// Stand-in for clojure.lang.UnsafeClojureUtil, a vendor helper that no registry serves.
package clojure.lang;

/**
 * Loads ahead of use the classes that the persistent collections need, so that their first use
 * does not pay for class loading. The persistent collections are not part of this build: there
 * is nothing to load.
 */
public final class UnsafeClojureUtil {
    private UnsafeClojureUtil() {
    }

    public static void forceLoad() {
    }
}
