package com.vector.davinci.reporting;

/**
 * Interface to generate report.
 * 
 */
public interface IReportGenerator
{
    /**
     * Takes the design, output and XML data file paths in that order.
     */
    boolean generateReport( String reportDesign, String outputFile, String dataFile );
}
