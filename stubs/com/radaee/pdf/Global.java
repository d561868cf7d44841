/*
 * Stand-in for the Radaee PDF engine's Global (a native renderer that is not served). The real
 * engine loads its native library here; this stand-in has nothing to load, because Document reads
 * PDF files through Apache PDFBox.
 */
package com.radaee.pdf;

import android.content.Context;

/**
 * Init ignores its context and does nothing.
 */
public class Global
{
	public static void Init(Context context)
	{
	}
}
