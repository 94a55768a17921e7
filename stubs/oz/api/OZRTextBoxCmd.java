/*
 * Stand-in for the report-viewer SDK's text box command, a parameter type only.
 */
package oz.api;

public class OZRTextBoxCmd {
}
