/*
 * Evaluates arithmetic typed into the game's text fields.
 */
package neutron.spi.port;

public interface TextFieldCalculator {
}
