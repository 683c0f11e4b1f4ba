/*
 * Parses an XML license file with JDOM's SAXBuilder, with external general and parameter entities
 * switched off, and returns either the parsed Document or a flat map. On the map path, each child
 * of the root becomes one nested map of its child element names to their texts.
 */
package com.fenmeno;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class LicenseFileReader
{
	//===========================================================
	// => Dealing with license file
	//===========================================================
	public HashMap LicenseFileToHashMap(String filename)
	{
		Document doc = null;
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parse failure is printed and leaves doc null, which BuildMapFromDocument turns
			// into an empty map rather than null.
			doc = builder.build(filename);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return BuildMapFromDocument(doc);
	}

	public org.jdom.Document LicenseFileToDocument(String filename)
	{
		Document doc = null;
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(filename);
		}
		catch (Exception e)
		{
			// Unlike the map variant, a failure returns null without printing, so callers must
			// check for null.
			return null;
		}

		return doc;
	}

	private HashMap BuildMapFromDocument(Document doc)
	{
		HashMap map = new HashMap();
		if (doc == null)
			return map;

		// The root name is kept under TITLE, and a component whose Component_Name text is TITLE
		// would overwrite it.
		map.put("TITLE", doc.getRootElement().getName());

		List list = doc.getRootElement().getChildren();
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			Element e = (Element)iter.next();
			AddSubMap(e, map);
		}

		return map;
	}

	private void AddSubMap(Element e, HashMap map)
	{
		// A component without Component_Name is stored under the empty key, and a later component
		// with the same name replaces the earlier one.
		String name = "";
		HashMap subMap = new HashMap();
		Iterator iter = e.getChildren().iterator();
		while (iter.hasNext())
		{
			Element subElement = (Element)iter.next();

			if ("Component_Name".equalsIgnoreCase(subElement.getName()))
			{
				name = subElement.getText();
				continue;
			}
			else
				subMap.put(subElement.getName(), subElement.getText());
		}

		map.put(name, subMap);
	}
}
