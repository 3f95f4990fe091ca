/*
 * Runs as an Equinox command-line application that takes a report design file, an output file and
 * an XML data file as arguments and hands them to ReportGenerator. start records the time, stores
 * the context arguments in a field, calls doGeneration, then prints the elapsed milliseconds.
 */
package com.vector.davinci.reporting;

import com.vector.davinci.reporting.impl.ReportGenerator;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class Application implements IApplication
{
	/** The log. */
	private final Log logger = LogFactory.getLog (getClass ());

	/** The arguments Map. */
	private Map<?, ?> arguments;

	/** The report design file name. */
	private String designName;

	/** The report output file name (PDF or HTML). */
	private String output;

	/** The report data XML file name */
	private String xmlDataSource;

	/**
	 * Default constructor.
	 */
	public Application ()
	{
		super ();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public Object start ( IApplicationContext context ) throws Exception
	{
		System.out.println ("DaVinci Report Generator");
		long start = System.currentTimeMillis ();
		// The field must be set before doGeneration, which reads it.
		arguments = context.getArguments ();
		doGeneration ();
		long end = System.currentTimeMillis ();
		long generatingTime = end - start;
		System.out.println ("The generation took " + generatingTime + " ms.");
		// EXIT_OK is returned even when doGeneration printed usage and generated nothing.
		return IApplication.EXIT_OK;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop ()
	{
	}

	/**
	 * Generate the report.
	 */
	private void doGeneration ()
	{
		String[] args;

		System.out
				.println ("DaVinci Report Generator 1.3.0\nCopyright (c) 2011-2015 Example Software Ltd");

		// With fewer than three arguments the array access throws ArrayIndexOutOfBoundsException,
		// which the catch turns into the usage text. For example, one argument fails at args[1].
		try
		{
			// Without application arguments the method returns silently, with no usage text.
			if (!arguments.containsKey (IApplicationContext.APPLICATION_ARGS))
			{
				return;
			}

			args = (String[]) arguments.get (IApplicationContext.APPLICATION_ARGS);

			if (args[0] == null)
			{
				logger.debug ("Error: no design file specified!");
				System.exit (-1);
			}

			if (args[1] == null)
			{
				logger.error ("Error: no output file specified!");
				System.exit (-1);
			}

			if (args[2] == null)
			{
				logger.error ("Error: no data file specified!");
			}
		}
		catch (Exception e)
		{
			String usage = "Usage:\n";
			usage += "rg <REPORT_DESIGN> <REPORT_OUTPUT> <REPPORT_DATA>\n";
			usage += "REPORT_DESIGN: File and path to the report design file (.rptdesign) \n";
			usage += "REPORT_OUTPUT: File and path the the report out put file\n";
			usage += "REPORT_DATA: File and path to the report data XML file that contains the runtime data for the report\n";
			System.out.println (usage);
			return;
		}

		String msg = "Parameters:\ndesign: " + args[0] + "\noutput: " + args[1]
				+ "\nXMLDataSource: " + args[2];
		logger.info (msg);

		designName = args[0];
		output = args[1];
		xmlDataSource = args[2];

		// A new generator is made on each call. It picks PDF or HTML from the output file's
		// extension, and its boolean result is ignored here.
		IReportGenerator generator = new ReportGenerator ();
		generator.generateReport (designName, output, xmlDataSource);
	}
}
