// Stand-in for the ln.base_util module: only the members ln.base_concurrency calls.
package ln.base_util;

/**
 * Text formatting helpers.
 */
public final class FormatUtil {

    private FormatUtil() {
    }

    /**
     * Repeats a string.
     * @param s string to repeat
     * @param count number of times
     * @return s, count times in a row
     */
    public static String repeat(String s, int count) {
        return s.repeat(count);
    }

    /**
     * Aligns a string to the right by padding it with spaces on the left.
     * @param s string to align
     * @param width width to pad to; a longer string is returned as it is
     * @return the padded string
     */
    public static String right(String s, int width) {
        return " ".repeat(Math.max(0, width - s.length())) + s;
    }
}
