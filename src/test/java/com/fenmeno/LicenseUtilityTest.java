/*
 * A fresh DES key is generated before each test and serialized as a Java object into a temporary
 * file, which the TemporaryFolder rule removes afterwards. The tests check that the key loads
 * back, that hex made by the JDK cipher decodes, and that bad keys, unknown ciphers and null
 * arguments give null or false rather than exceptions.
 */
package com.fenmeno;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jdom.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseUtilityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	SecretKey key;
	String    keyFile;

	@Before
	public void writeKeyFile() throws Exception
	{
		key = KeyGenerator.getInstance("DES").generateKey();
		File file = folder.newFile("secret.key");
		// ObjectOutputStream writes the key, so LoadKey must deserialize it, and the stream is
		// closed before any test reads the file.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(key);
		out.close();
		keyFile = file.getPath();
	}

	//===========================================================
	// => LoadKey()
	//===========================================================
	@Test
	public void loadsKeyFromFile()
	{
		assertEquals(key, LicenseUtility.LoadKey(keyFile));
		// A missing key file gives null rather than an exception.
		assertNull(LicenseUtility.LoadKey(new File(folder.getRoot(), "missing.key").getPath()));
	}

	//===========================================================
	// => Decode(), getCipher(), HexStringToBytes()
	//===========================================================
	@Test
	public void decodesHexWithLoadedKey() throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		StringBuilder hex = new StringBuilder();
		// The non-ASCII text checks that Decode turns the decrypted bytes back into a string as
		// UTF-8.
		for (byte b : cipher.doFinal("Grüße, decoder".getBytes("UTF8")))
			hex.append(String.format("%02X", b));

		SecretKey loaded = LicenseUtility.LoadKey(keyFile);
		assertEquals("Grüße, decoder", LicenseUtility.Decode(hex.toString(), loaded));
		assertEquals("Grüße, decoder", LicenseUtility.Decode(hex.toString(), LicenseUtility.getCipher("DES/ECB/PKCS5Padding"), loaded));
	}

	@Test
	public void decodeErrorsGiveNull()
	{
		// This AES key differs from the DES key in the file, so decoding with it is expected to
		// fail inside Decode and come back as null.
		SecretKey wrongKey = new SecretKeySpec(new byte[16], "AES");
		assertNull(LicenseUtility.Decode("00112233445566778899AABBCCDDEEFF", wrongKey));
		assertNull(LicenseUtility.Decode("00112233445566778899AABBCCDDEEFF", LicenseUtility.getCipher(), wrongKey));
		assertNull(LicenseUtility.getCipher("NoSuchCipher/ECB/NoPadding"));
	}

	//===========================================================
	// => isLicenseComponentRegistered(): refusals
	//===========================================================
	@Test
	public void unregisteredComponentsAreRefused()
	{
		Document doc = new LicenseFileReader().LicenseFileToDocument(LicenseFileReaderTest.LICENSE_FILE);
		SecretKey loaded = LicenseUtility.LoadKey(keyFile);

		assertFalse(LicenseUtility.isLicenseComponentRegistered(null, "Viewer", loaded));
		assertFalse(LicenseUtility.isLicenseComponentRegistered(doc, null, loaded));
		assertFalse(LicenseUtility.isLicenseComponentRegistered(doc, "Viewer", null));
		// The key is new on every run, so the licence file's data cannot have been encoded with
		// it, and the check refuses.
		assertFalse(LicenseUtility.isLicenseComponentRegistered(doc, "Viewer", loaded));
	}
}
