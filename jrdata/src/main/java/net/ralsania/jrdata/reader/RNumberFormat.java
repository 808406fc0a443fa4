package net.ralsania.jrdata.reader;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Formats floating-point numbers the way R's {@code as.character()} does
 * (decimal vs scientific notation, 15 significant digits, NaN/Inf spellings).
 * Java's {@link Double#toString(double)} diverges from R formatting in several
 * cases (e.g. {@code 1e15} renders as {@code "1.0E15"} in Java but as
 * {@code "1e+15"} in R), so data values must be converted through this helper.
 */
final class RNumberFormat {

    /** Significant digits used by R's {@code as.character()} for doubles. */
    private static final int DIGITS = 15;
    private static final MathContext ROUND_TO_DIGITS = new MathContext(DIGITS, RoundingMode.HALF_EVEN);

    private RNumberFormat() {
    }

    static String asCharacter(double x) {
        if (Double.isNaN(x)) {
            return "NaN";
        }
        if (x == Double.POSITIVE_INFINITY) {
            return "Inf";
        }
        if (x == Double.NEGATIVE_INFINITY) {
            return "-Inf";
        }
        // Also catches -0.0, since it compares equal to 0.0, so negative zero prints as "0".
        if (x == 0.0) {
            return "0";
        }

        boolean negative = x < 0;
        // This is the exact binary value, so 0.1 carries long trailing noise digits until the
        // 15-digit rounding below.
        BigDecimal magnitude = new BigDecimal(Math.abs(x));
        BigDecimal rounded = magnitude.round(ROUND_TO_DIGITS).stripTrailingZeros();

        int precision = rounded.precision();
        // Power of ten of the leading digit: 1.5e15 strips to unscaled 15, scale -14, giving 2 +
        // 14 - 1 = 15.
        int exponent = precision - rounded.scale() - 1;
        int intDigits = exponent + 1;
        int fracDigits = Math.max(precision - intDigits, 0);

        // Fixed-notation width counts the decimal point only when fractional
        // digits exist. Scientific-notation width is the leading digit plus
        // "e+XX", with the '.' counted only when further mantissa digits exist.
        // Fixed notation wins ties.
        int fixedWidth = Math.max(intDigits, 1) + fracDigits + (fracDigits != 0 ? 1 : 0);
        int mantissaFracDigits = precision - 1;
        // The 5 covers the leading digit, 'e', the sign and two exponent digits.
        int sciWidth = 5 + (mantissaFracDigits > 0 ? 1 : 0) + mantissaFracDigits;
        // 100000 gives fixed width 6 against scientific width 5, so it prints "1e+05"; 0.00123
        // gives 7 against 8 and stays fixed.
        String result = fixedWidth <= sciWidth ? fixed(magnitude, fracDigits) : scientific(magnitude, precision);
        return negative ? "-" + result : result;
    }

    private static String fixed(BigDecimal magnitude, int fracDigits) {
        // toPlainString keeps fixed notation where BigDecimal.toString would switch to an
        // exponent.
        return magnitude.setScale(fracDigits, RoundingMode.HALF_EVEN).toPlainString();
    }

    private static String scientific(BigDecimal magnitude, int precision) {
        BigDecimal rounded = magnitude.round(new MathContext(precision, RoundingMode.HALF_EVEN))
                .stripTrailingZeros();
        int exponent = rounded.precision() - rounded.scale() - 1;
        String digits = rounded.unscaledValue().toString();

        StringBuilder sb = new StringBuilder(digits.length() + 6);
        sb.append(digits.charAt(0));
        if (digits.length() > 1) {
            sb.append('.').append(digits, 1, digits.length());
        }
        sb.append('e').append(exponent < 0 ? '-' : '+');
        String absExp = Integer.toString(Math.abs(exponent));
        // Exponents are padded to two digits, so 5 prints as "05".
        if (absExp.length() < 2) {
            sb.append('0');
        }
        sb.append(absExp);
        return sb.toString();
    }
}
