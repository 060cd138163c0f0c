/*
 * Formats a frequency in hertz as a short Hz, kHz or MHz label.
 */
package NKC;

public class Utils {

    private Utils() {

    }

    public static String formatFrequency(long frequency) {

        if (frequency < 1000) {
            return String.format("%d Hz", frequency);
        }

        // Below 100 kHz, 4000 gives "4 kHz" and 2457 gives "2.46 kHz"; a comma decimal mark is
        // replaced by a point.
        if (frequency < 100000) {
            double value = frequency / 1000.0;
            return (frequency % 1000 == 0)
                    ? String.format("%.0f kHz", value)
                    : String.format("%.2f kHz", value).replace(",", ".");
        }

        if (frequency < 1000000) {
            // Integer division truncates: 250500 gives "250 kHz".
            long value = frequency / 1000;
            return String.format("%d kHz", value);
        }

        // 4000000 gives "4 MHz" and 1750000 gives "1.75 MHz".
        double value = frequency / 1000000.0;
        return (frequency % 1000000 == 0)
                ? String.format("%.0f MHz", value)
                : String.format("%.2f MHz", value).replace(",", ".");

    }

}
