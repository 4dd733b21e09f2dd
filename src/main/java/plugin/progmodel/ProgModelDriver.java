/*
 * Declares an empty ProgModelDriver class with no fields or methods.
 */
package plugin.progmodel;

public class ProgModelDriver {
}
