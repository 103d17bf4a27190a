/*
 * Declares one no-argument callback, newInstanceCreated, for implementers to supply.
 */
package ocr;

public interface ApplicationInstanceListener {
    public void newInstanceCreated();
}
