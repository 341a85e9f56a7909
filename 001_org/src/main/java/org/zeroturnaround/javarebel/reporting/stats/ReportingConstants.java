package org.zeroturnaround.javarebel.reporting.stats;

/**
 * Marker of the classes that write the reporting statistics.
 */
public interface ReportingConstants {
}
