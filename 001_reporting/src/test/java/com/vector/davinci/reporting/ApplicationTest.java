/*
 * Drives the report application end to end. Each test builds a fake Equinox context that hands
 * over command-line arguments and starts the application. It then checks the exit code and either
 * the rendered file or the console text. The design and data files are read from test resources
 * relative to the working directory, and outputs go to a per-test temporary folder.
 */
package com.vector.davinci.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest
{
	private static final String DESIGN = "src/test/resources/sample/items.rptdesign";

	private static final String DATA = "src/test/resources/sample/items.xml";

	@TempDir
	Path dir;

	/**
	 * Starts the application with the arguments handed in as Equinox does.
	 */
	private static Object start ( String... args ) throws Exception
	{
		// The proxy answers only getArguments, returning the arguments under the APPLICATION_ARGS
		// key; every other context method returns null, so the application must not rely on them
		// here.
		IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance (
				ApplicationTest.class.getClassLoader (), new Class<?>[] { IApplicationContext.class },
				( proxy, method, methodArgs ) -> "getArguments".equals (method.getName ())
						? Map.of (IApplicationContext.APPLICATION_ARGS, args)
						: null);
		return new Application ().start (context);
	}

	@Test
	void rendersTheDataRowsToPdf () throws Exception
	{
		Path output = dir.resolve ("x.pdf");

		assertEquals (IApplication.EXIT_OK, start (DESIGN, output.toString (), DATA));

		PdfReader reader = new PdfReader (output.toString ());
		// Only the first page is read, so the sample rows are expected to fit on one page.
		String text = new PdfTextExtractor (reader).getTextFromPage (1);
		reader.close ();
		assertTrue (text.contains ("Brake controller") && text.contains ("Gateway") && text.contains ("4.2"), text);
	}

	@Test
	void rendersTheDataRowsToHtml () throws Exception
	{
		Path output = dir.resolve ("x.html");

		assertEquals (IApplication.EXIT_OK, start (DESIGN, output.toString (), DATA));

		String html = Files.readString (output);
		assertTrue (html.contains ("Door module") && html.contains ("1.7"), html);
		// Rules out a PDF written under an .html name, since PDF files begin with "%PDF".
		assertFalse (html.startsWith ("%PDF"));
	}

	@Test
	void rendersHtmlToAnOutputWithoutExtension () throws Exception
	{
		// With no extension the output is expected to be HTML, so it is read back as plain text.
		Path output = dir.resolve ("items");

		assertEquals (IApplication.EXIT_OK, start (DESIGN, output.toString (), DATA));

		assertTrue (Files.readString (output).contains ("Gateway"));
	}

	@Test
	void twoArgumentsPrintTheUsageOnly () throws Exception
	{
		Path output = dir.resolve ("x.pdf");
		PrintStream systemOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream ();
		// Standard output is swapped for a buffer so the usage text can be checked; the finally
		// block restores it even when the assertion fails.
		System.setOut (new PrintStream (printed, true));
		try
		{
			assertEquals (IApplication.EXIT_OK, start (DESIGN, output.toString ()));
		}
		finally
		{
			System.setOut (systemOut);
		}

		// The expected text joins the lines with "\n" whatever the platform separator is.
		assertTrue (printed.toString ().contains ("Usage:\nrg <REPORT_DESIGN> <REPORT_OUTPUT>"), printed.toString ());
		// Two arguments lack the data file, so nothing may be rendered.
		assertFalse (Files.exists (output));
	}
}
