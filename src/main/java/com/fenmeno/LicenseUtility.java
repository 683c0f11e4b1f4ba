/*
 * Verifies that a component in a parsed license document carries a hex serial that decrypts, with
 * a loaded secret key, to a string rebuilt from the licensee, e-mail and component name.
 * isLicenseComponentRegistered drives the check: it locates the component with
 * findElementComponent, builds the expected string, decodes the serial through Decode and
 * HexStringToBytes, and compares the two. Between these steps it repeatedly compares ByteSize, the
 * serialized length of a fresh instance, with sizeBase+sizeStep+sizeDelta, and fails on a
 * mismatch. A static block registers the SunJCE provider when the class loads.
 */
package com.fenmeno;

import com.sun.crypto.provider.SunJCE;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.jdom.Document;
import org.jdom.Element;

//===========================================================
// => Main class: LicenseUtility
//===========================================================
public class LicenseUtility implements Serializable
{
	//===========================================================
	//  Attributes
	//===========================================================
	private static String   separator            = "_";
	/**
	 * These five fragments and then suffixE are appended in this order to the rebuilt serial,
	 * while suffixD is added only after the trailing exclamation marks are stripped.
	 */
	private static String   fragmentE            = "E";
	private static String   fragmentN            = "N";
	private static String   fragmentA            = "A";
	private static String   fragmentB            = "B";
	private static String   fragmentL            = "L";
	private static String   suffixE              = "E";
	private static String   suffixD              = "D";

	// Those values are important for binary protection
	private static int sizeBase  = 20;
	/**
	 * The checks expect ByteSize to equal 20 + 93 - 60 = 53, so changing any of these three values
	 * changes the required length.
	 */
	private static int sizeStep  = 93;
	private static int sizeDelta = -60;

	//===========================================================
	// => Debug code
	//===========================================================
	private static boolean debug = false;

	//===========================================================
	//  Static initialization
	//===========================================================

	static
	{
		// Register the SunJCE provider
		Provider sunJce = new SunJCE();
		Security.addProvider(sunJce);
	}

	//===========================================================
	//  Decode()
	//===========================================================
	public static String Decode(String hexText, Cipher cipher, SecretKey key)
	{
		try
		{
			// Re-initialising on every call lets the caller's Cipher be reused across keys and
			// modes.
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte [] buffer = HexStringToBytes(hexText);
			// Key or padding errors, and bad hex from HexStringToBytes, are caught below and yield
			// null.
			byte [] stringBytes = cipher.doFinal(buffer);
			return new String(stringBytes, "UTF8");
		}
		catch	(Exception e)
		{
			e.printStackTrace(System.err);
		}


		return null;
	}

	public static String Decode(String hexText, SecretKey key)
	{
		// If getCipher returned null, the init call throws, which is caught and yields null.
		Cipher cipher = getCipher();

		try
		{
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte [] buffer = HexStringToBytes(hexText);
			byte [] stringBytes = cipher.doFinal(buffer);
			return new String(stringBytes, "UTF8");
		}
		catch	(Exception e)
		{
			e.printStackTrace(System.err);
		}


		return null;
	}

	//===========================================================
	//  getCipher()
	//===========================================================
	public static Cipher getCipher(String cipherString)
	{
		try
		{
			// A lookup failure, such as an unknown transformation, is printed and mapped to null.
			return (Cipher.getInstance(cipherString));
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}

		return null;
	}


	public static Cipher getCipher()
	{
		try
		{
			return (Cipher.getInstance("DES/ECB/PKCS5Padding"));
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}

		return null;
	}

	//===========================================================
	//  LoadKey()
	//===========================================================
	public static SecretKey LoadKey(String filePath)
	{
		SecretKey key = null;

		try
		{
			// Recover the secret key
			ObjectInputStream disk = new ObjectInputStream(new FileInputStream(filePath));
			// The file must hold a Java-serialized SecretKey, and a missing file or wrong type
			// leaves key null.
			key = (SecretKey)disk.readObject();
			disk.close();
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}

		return key;
	}

	//===========================================================
	//  HexStringToBytes
	//===========================================================
	public static byte[] HexStringToBytes(String hexText)
	{
		// Each pair of hex digits becomes one byte and an odd trailing digit is dropped; for
		// example "0aff" gives {10, -1}, because 0xff cast to byte is -1.
		int    bufferLength    = hexText.length() / 2;
		byte[] buffer          = new byte[bufferLength];

		for (int counter = 0; counter < bufferLength; counter++)
		{
			buffer[counter] = (byte) Integer.parseInt(hexText.substring(counter * 2, (counter * 2) + 2), 16);
		}

		return buffer;
	}



	//===========================================================
	// => Checks the XML license document to see if
	//    the product is properly registered
	//===========================================================
	public static boolean isLicenseComponentRegistered(
		// XML file where component is stored
		Document licenseFileDocument, 
		// Product to be checked against license
		String   ComponentName,

		// Private key used to decrypt
		SecretKey privateKey
	)
	{
		boolean result = true;
		String decodedString = "";

		// Those initializations are important for binary protection
		ByteSize();
		result = true;
 
		// Null inputs or a serialized size other than 53 end the check at once.
		if ((licenseFileDocument == null) || 
			(ComponentName == null) || 
			(privateKey == null) || 
			(ByteSize() != sizeBase+sizeStep+sizeDelta)
	   )
			return false;

		// Find component (product) in file and extract element content
		Element Component = null;
		// Fails when no child of the root has a child whose text matches the name, ignoring case.
		if (( Component = findElementComponent(licenseFileDocument, ComponentName)) == null )
			return false;

		// We do it again, for binary protection
		if (ByteSize() != sizeBase+sizeStep+sizeDelta)
			return false;

		// recover elements
		Element eLicensee      = Component.getChild("licensee");
		// The component is expected to have licensee, licensee_email and serial children, whose
		// texts feed the comparison.
		Element eLicenseeEmail = Component.getChild("licensee_email");
		Element eSerial        = Component.getChild("serial");

		if (ByteSize() != sizeBase+sizeStep+sizeDelta)
			return false;

		// Rebuild serial number
		String SerialNumber = eLicensee.getText() + getTempChar() + 
			                    eLicenseeEmail.getText() + getTempChar() +
		                      ComponentName + "" + getTempChar() 
		                      + fragmentE + fragmentN + fragmentA + fragmentB + fragmentL + 
		                      suffixE + "!!!";

		// Decode returns null on failure, which then fails the equals test below.
		decodedString = LicenseUtility.Decode(eSerial.getText(), privateKey);

		// Binary protection
		if (ByteSize() != sizeBase+sizeStep+sizeDelta)
			return false;

		// Reajust serial number string to size
		while (SerialNumber.endsWith("!"))
			SerialNumber = SerialNumber.substring(0, SerialNumber.length()-1);

		// Add suffix which must be present
		SerialNumber += suffixD;

		if (ByteSize() != sizeBase+sizeStep+sizeDelta)
			return false;

		// For licensee lic, e-mail m and component Tool, the expected string is lic_m_Tool_
		// followed by the five fragments, suffixE and suffixD, with the exclamation marks removed;
		// this comparison is case-sensitive although the component lookup is not.
		if (!SerialNumber.equals(decodedString))
			return false;

		// All test passed, license is good, return true
		return result;
	}

	//===========================================================
	//  ByteSize()
	// Serialized size of an instance of this class
	// Used to check that binary has not been manipulated
	//===========================================================
	private static int ByteSize()
	{
		try
		{
			// Only static fields exist, so the length comes from the class descriptor written by
			// ObjectOutputStream, not from any field values.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);

			// Serialize an instance
			out.writeObject(new LicenseUtility());

			byte buf[] = bos.toByteArray();

			if (debug)
				System.err.println("length = " + buf.length);

			return buf.length; 
		}
		catch	(Exception e)
		{
			e.printStackTrace(System.err);

		}

		// -1 never equals 53, so a serialization error fails every check.
		return -1;
	}

	//===========================================================
	//  findElementComponent()
	//===========================================================
	private static Element findElementComponent(Document doc, String ComponentName)
	{
		// The match is a grandchild of the root, and its parent, the component element, is
		// returned.
		Element rootElement = doc.getRootElement();

		List elementList = rootElement.getChildren();
		Iterator iterParent = elementList.iterator();
		while (iterParent.hasNext())
		{
			Element elementChild = (Element)iterParent.next();

			List liste = elementChild.getChildren();
			Iterator iterListe = liste.iterator();
			while (iterListe.hasNext())
			{
				Element children = (Element)iterListe.next();
				if (ComponentName.equalsIgnoreCase(children.getText()))
				{
					// On a size mismatch the search moves on instead of returning, so it ends with
					// null unless the size check passes.
					if (ByteSize() != sizeBase+sizeStep+sizeDelta)
						continue;
					else
						return elementChild;
				}
			}
		}

		// component name not found in document
		return null;
	}

	//===========================================================
	//  getTempChar()
	//===========================================================
	private static char getTempChar()
	{
		// Returns the first character of separator, the underscore placed between serial parts.
		return (separator.charAt(0));
	}
}
