/*
 * Stand-in for the report-viewer SDK's custom UI listener type, looked up by name.
 */
package oz.api;

public interface OZReportCustomUIListener {
}
