package webplugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** This class represents a setting for an activity - the current state of everything as a name/value pair
	
	The xml file used to bootstrap this class should have the following format:
	
	<activity>
    <role name="instructor">
        <possibleaction>Grid</possibleaction>
        <possibleaction>ChatBox</possibleaction>
        <possibleaction>VideoChat</possibleaction>
    </role>
    <action name="grid">
        <time>30</time>
        <conditions>
            <equal key="GridInDisplay" value="False"/>
        </conditions>
        <data key="GridInDisplay" value="True"/>
        <data key="GridClient" value="_thisClientID"/>
        <data key="GridUsers" value="*"/>
    </action>
    <action name="chatbox">
        <time>120</time>
        <conditions>
            <and>
                <equal key="ChatInDisplay" value="False"/>
                <equal key="GridInDisplay" value="False"/>
            </and>
        </conditions>
        <data key="ChatInDisplay" value="True"/>
        <data key="ChatUsers" value="*"/>
    </action>
	</activity>
	
	The role tags specify what actions are available to which roles, and the action tags specify what information
	must be present or which conditions must hold before an action happens.
*/
class Environment
{
	private Document o_doc;
	private List o_useractions = new ArrayList();
	private Map o_actions = new HashMap();
	/**
	 * Current activity state as string name/value pairs; actions write it, conditions read it.
	 */
	private Map o_data = new ConcurrentHashMap();
	
	public Environment(String filename)
	{
		this(new File(filename));
	}
	
	public Environment(File file)
	{
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try { o_doc = builder.build(file); } catch(Exception e) { e.printStackTrace(); }
		Element root = o_doc.getRootElement();
		List roles = root.getChildren("role");
		Iterator rit = roles.iterator();
		while(rit.hasNext())
		{
			Element role = (Element)rit.next();
			Iterator it = role.getChildren("possibleaction").iterator();
			while(it.hasNext())
			{
				Element action = (Element)it.next();
				// Actions of all roles are merged into one list; duplicates across roles are kept.
				o_useractions.add(action.getText());
			}
		}
		roles = root.getChildren("action");
		rit = roles.iterator();
		while(rit.hasNext())
		{
			Element action = (Element)rit.next();
			// Every action needs a name attribute; a later action with the same name replaces the
			// earlier one.
			o_actions.put(action.getAttribute("name").getValue(), action);
		}
	}
	
	
	
	public List getActionsForRole(String role)
	{
		Element root = o_doc.getRootElement();
		Element roleRoot = null;
		Iterator it = root.getChildren("role").iterator();
		while(it.hasNext())
		{
			roleRoot = (Element)it.next();
			// Every role needs a name attribute.
			if(roleRoot.getAttribute("name").getValue().equals(role))
			{
				break;
			}
		}
		// an unknown role, or none, may take no action
		if(roleRoot == null || !roleRoot.getAttribute("name").getValue().equals(role))
		{
			roleRoot = new Element("role");
		}
		
		List actionList = new ArrayList();
		
		Iterator x = roleRoot.getChildren("possibleaction").iterator();
		while(x.hasNext())
		{
			String name = ((Element)x.next()).getText();
			System.err.println("adding " + name + " to role list");
			actionList.add(name);
		}
		return actionList;
	}
	
	public List getUserActions()
	{
		// Returns the live list, so caller changes affect this environment.
		return o_useractions;
	}
	
	
	public void put(String key, String value)
	{
		// A later value for the same key overwrites the earlier one.
		o_data.put(key,value);
	}
	
	public String get(String key)
	{
		return (String)o_data.get(key);
	}
	
	public Set getDataKeys()
	{
		// Live key view: later puts appear in it.
		return o_data.keySet();
	}
	
	public Action getAction(String action)
	{
		// Builds a fresh Action per call; an unknown name gives an Action with no element rather
		// than null.
		return new Action((Element)o_actions.get(action), this);
	}
	
	


}
