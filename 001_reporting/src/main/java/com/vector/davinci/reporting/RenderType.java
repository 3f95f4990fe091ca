package com.vector.davinci.reporting;

/**
 * Render output types.
 * 
 */
@SuppressWarnings("nls")
public enum RenderType
{
	/**
	 * Names match the upper-cased output file extension that selects the renderer.
	 */
	HTML, PDF
}
