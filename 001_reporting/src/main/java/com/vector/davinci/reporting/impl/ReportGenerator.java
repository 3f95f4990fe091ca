package com.vector.davinci.reporting.impl;

import com.vector.davinci.reporting.IReportGenerator;
import com.vector.davinci.reporting.RenderType;

import org.eclipse.birt.core.framework.IPlatformContext;
import org.eclipse.birt.core.framework.PlatformFileContext;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.engine.api.ReportEngine;

/**
 * 
 * Generates BIRT reports using the design "*.rptdesign" 
 *
 */
@SuppressWarnings("nls")
public class ReportGenerator implements IReportGenerator
{
	/**
	 * Report design file.
	 * This design file must have been created by the BIRT designer.
	 */
	private String designName;

	/**
	 * Report output file.
	 */
	private String output;
	
	/**
	 * Report name.
	 */
	private String reportName;

	/**
	 * XML data source file.
	 */
	private String xmlDataSource;
	
	/** The render type of the report generated. */
	private RenderType renderType;
	
	/**
	 * Create the report.
	 */
	@Override
	public boolean generateReport( String designFile, String outputFile, String dataXMLFile )
	{		  
		designName = designFile;
		output = outputFile;
		xmlDataSource = dataXMLFile;
		
		// Find the output extension and choose render type.
		String outputFileExtension = output.substring(output.lastIndexOf(".") + 1).toUpperCase();
		// Upper-casing makes the match case-insensitive, so "out.pdf" and "out.PDF" both give PDF,
		// and any other extension gives HTML.
		if (outputFileExtension.equals(RenderType.PDF.toString()))
		{
			renderType = RenderType.PDF;
		}
		else
		{
			renderType = RenderType.HTML;
		}
		
		// Takes the text between the last backslash or slash and the last dot after it, so
		// "C:\out\sales.pdf" and "/out/sales.pdf" give "sales", and "/out.d/sales" gives "sales".
		int nameStart = Math.max(output.lastIndexOf("\\"), output.lastIndexOf("/")) + 1;
		int nameEnd = output.lastIndexOf(".");
		reportName = output.substring(nameStart, nameEnd < nameStart ? output.length() : nameEnd);
				
 		// Configure the report engine.
		EngineConfig config = new EngineConfig();
		IPlatformContext context = new PlatformFileContext();
		config.setPlatformContext(context);
		
		System.out.println("Creating report engine ...");
	
		// Generate the new report.
		ReportEngine engine = null;		
		try
		{
			engine = new ReportEngine(config);
			System.out.println("Report engine created successfully.");
			
			// Open report design.
			IReportRunnable design = engine.openReportDesign(designName);
							
			// Create a task to run and render the report.
			IRunAndRenderTask task = engine.createRunAndRenderTask(design);
											
			// Pass in an XML data source.
			task.setParameterValue("XMLDataSource", xmlDataSource);
				
			// Set the task options and output format to either PDF or HTML.
			IRenderOption options = new RenderOption ();
			
			// Specifies the path of the desired output file.
			options.setOutputFileName (output);

			// Set the output format by render type.
			switch(renderType)
			{
				case PDF :
				{
					// Built from the shared options, so it keeps the output file name set above.
					PDFRenderOption pdfOptions = new PDFRenderOption (options);
					pdfOptions.setSupportedImageFormats ("JPG");
					pdfOptions.setOption ("pdfRenderOption.textWrapping", true);
					pdfOptions.setOutputFormat ("pdf");
					task.setRenderOption (pdfOptions);
					break;
				}

				// Render as HTML.
				default:
				{
					HTMLRenderOption htmlOptions = new HTMLRenderOption (options);
					StringBuffer buffer = new StringBuffer ();
					buffer.append ("./");
					buffer.append (reportName).append ("_html/image");
					// Images go under a folder named after the report, so "sales" gives
					// "./sales_html/image".
					htmlOptions.setImageDirectory (buffer.toString ());
					htmlOptions.setOutputFileName (output);
					htmlOptions.setOutputFormat ("html");
					task.setRenderOption (htmlOptions);
					break;
				}
			}
			
			// Run the report.
			task.run ();
			task.close ();
		}
		catch (Exception e)
		{
			System.out.println("Error creating report engine. " + e.getLocalizedMessage());
			// System.exit does not return, so the finally block below does not run and the engine
			// is not destroyed on this path.
			System.exit(-1);
		}
		finally
		{
			// Destroy the engine to free resources.
			if (engine != null)
			{
				// The engine is still null here when the ReportEngine constructor threw.
				engine.destroy ();
			}
		}
		
		System.out.println("Report '" + output + "' created successfully.");
		
		return true;
	}
}
