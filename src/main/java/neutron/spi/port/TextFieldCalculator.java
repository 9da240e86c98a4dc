/*
 * Evaluates arithmetic typed into the game's text fields: core installs an Evaluator, and null
 * leaves the fields alone.
 */
package neutron.spi.port;

public interface TextFieldCalculator {
    interface Evaluator {
        /** The result of the typed sum, or null when the text is not one. */
        String evaluate(String text);
    }

    void setEvaluator(Evaluator evaluator);
}
