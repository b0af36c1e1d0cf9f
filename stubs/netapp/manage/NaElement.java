// Local replacement for the NetApp Manageability SDK (netapp.manage), for development and tests only.
package netapp.manage;

import java.util.ArrayList;
import java.util.List;

/** An ONTAPI request or result element: a name, text content and child elements. */
public class NaElement
{
	private final String name;
	private String content;
	private final List<NaElement> children = new ArrayList<NaElement>();

	public NaElement(String name)
	{
		this.name = name;
	}

	public void addNewChild(String childName, String childContent)
	{
		NaElement child = new NaElement(childName);
		child.content = childContent;
		children.add(child);
	}

	String getName()
	{
		return name;
	}

	String getChildContent(String childName)
	{
		for (NaElement child : children)
		{
			if (child.name.equals(childName))
				return child.content;
		}
		return null;
	}
}
