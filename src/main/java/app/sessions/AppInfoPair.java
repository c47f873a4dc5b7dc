/*
 * Immutable pair of strings, alongside a shared RegexConstants created with argument 3.
 */
package app.sessions;

public final class AppInfoPair {
    public static final RegexConstants KEY_FACTORY = new RegexConstants(3);
    public final String first;
    public final String second;

    public AppInfoPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
