/*
 * Reads the shared licence file from test resources into a nested map and into a JDOM document and
 * checks both. It also checks that a missing path yields an empty map and a null document instead
 * of an exception.
 */
package com.fenmeno;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

public class LicenseFileReaderTest
{
	/**
	 * The path is relative to the working directory, so the tests must run from the project root;
	 * LicenseUtilityTest reuses it.
	 */
	static final String LICENSE_FILE = "src/test/resources/license.xml";

	//===========================================================
	// => Title and each component's fields, and the document
	//===========================================================
	@Test
	public void readsLicenseFile()
	{
		HashMap map = new LicenseFileReader().LicenseFileToHashMap(LICENSE_FILE);
		assertEquals("TestLicense", map.get("TITLE"));
		// There are three entries: the TITLE key plus one map per component, Viewer and Editor.
		assertEquals(3, map.size());

		HashMap viewer = (HashMap)map.get("Viewer");
		assertEquals("Ann Smith", viewer.get("licensee"));
		assertEquals("ann@example.org", viewer.get("licensee_email"));
		assertEquals("00112233445566778899AABBCCDDEEFF", viewer.get("serial"));
		assertEquals(3, viewer.size());
		assertEquals("bob@example.org", ((HashMap)map.get("Editor")).get("licensee_email"));

		assertEquals("TestLicense", new LicenseFileReader().LicenseFileToDocument(LICENSE_FILE).getRootElement().getName());
	}

	@Test
	public void missingFileGivesEmptyMapAndNull()
	{
		assertTrue(new LicenseFileReader().LicenseFileToHashMap("no-such-license.xml").isEmpty());
		assertNull(new LicenseFileReader().LicenseFileToDocument("no-such-license.xml"));
	}
}
