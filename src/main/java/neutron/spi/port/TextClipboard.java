/*
 * The game's clipboard, offered by a screen factory that also implements it. Failures may throw;
 * callers treat them as no clipboard.
 */
package neutron.spi.port;

public interface TextClipboard {
    void writeText(String text);
    String readText();
}
