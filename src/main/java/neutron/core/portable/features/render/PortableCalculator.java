/*
 * The "Text Field Calculator" module. Works out arithmetic typed into text fields through
 * TextFieldCalculator: numbers with + - * / and parentheses, answered as a plain number.
 */
package neutron.core.portable.features.render;

import java.math.BigDecimal;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.TextFieldCalculator;

public final class PortableCalculator implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Text Field Calculator", TextFieldCalculator.class);
    private final TextFieldCalculator calculator;

    public PortableCalculator(TextFieldCalculator calculator) {
        this.calculator = calculator;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        calculator.setEvaluator(PortableCalculator::evaluate);
    }

    @Override
    public void disable() {
        calculator.setEvaluator(null);
    }

    /** The result of a sum such as "2+3*4" ("14"); null for plain numbers, other text and division by zero. */
    static String evaluate(String text) {
        String sum = text.replace(" ", "");
        // Allows only the characters of a sum and needs an operator right after a digit or ')', so
        // "12" or "-5" gives null while "2+3*4" matches through "2+".
        if (!sum.matches("[-+*/().0-9]*[0-9)][-+*/][-+*/().0-9]*")) return null;
        Parser parser = new Parser(sum);
        try {
            double value = parser.sum();
            // A parse that stops early leaves at short of the length: in "2+3)" sum returns at the
            // ')' with at 3 of 4, so null; "0/0" gives NaN, which is not finite.
            if (parser.at != sum.length() || !Double.isFinite(value)) return null;
            // valueOf takes the double's shortest decimal form, so 0.1+0.2 answers
            // "0.30000000000000004", and 14.0 becomes "14" once trailing zeros are stripped.
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException | StringIndexOutOfBoundsException malformed) {
            return null;
        }
    }

    private static final class Parser {
        final String text;
        int at;

        Parser(String text) {
            this.text = text;
        }

        double sum() {
            double value = product();
            // sum calls product, which calls factor, so * and / bind tighter and each level folds
            // left to right: "8-2-1" gives 5.
            while (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-'))
                value = text.charAt(at++) == '+' ? value + product() : value - product();
            return value;
        }

        double product() {
            double value = factor();
            while (at < text.length() && (text.charAt(at) == '*' || text.charAt(at) == '/'))
                value = text.charAt(at++) == '*' ? value * factor() : value / factor();
            return value;
        }

        double factor() {
            char c = text.charAt(at);
            // Unary minus recurses on the next factor, so "2*-3" is -6 and "-(1+2)" is -3.
            if (c == '-') { at++; return -factor(); }
            if (c == '(') {
                at++;
                double value = sum();
                // Any other character where ')' belongs throws here; at the end of the text, as in
                // "(2+3", charAt throws first, and evaluate catches both.
                if (text.charAt(at++) != ')') throw new NumberFormatException("missing )");
                return value;
            }
            int start = at;
            while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) at++;
            // Digits and dots are taken greedily, so "1.2.3" reaches parseDouble whole and throws.
            return Double.parseDouble(text.substring(start, at));
        }
    }
}
