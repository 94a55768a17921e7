/*
 * Stand-in for the report-viewer SDK's custom UI check listener, which an app hands in.
 */
package oz.api;

public interface OZReportCustomUICheckListener extends OZReportCustomUIListener {
}
