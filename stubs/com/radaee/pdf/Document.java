/*
 * Stand-in for the Radaee PDF engine's document (a native renderer that is not served): opens a
 * PDF file, counts its pages and reads the text of a page, handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;

/**
 * Reads PDFs through PDFBox with no password; page calls before a successful Open throw
 * NullPointerException.
 */
public class Document
{
	private PDDocument m_doc = null;

	public boolean Open(String path)
	{
		try
		{
			m_doc = Loader.loadPDF(new File(path));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int GetPageCount()
	{
		return m_doc.getNumberOfPages();
	}

	/**
	 * pageno is 0-based.
	 */
	public String GetPageText(int pageno) throws IOException
	{
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(pageno + 1);
		stripper.setEndPage(pageno + 1);
		return stripper.getText(m_doc);
	}

	public void Close() throws IOException
	{
		m_doc.close();
	}
}
