/*
 * Wraps one action element from the activity XML with the shared Environment. isValid builds a
 * condition tree from the action's conditions child and checks it against the environment's data.
 * getTime reads the action's time, and execute writes each data pair into the environment.
 * makeCondition rebuilds the conditions from XML on every check, and And and Or call it again for
 * their children. A null element counts as always valid, takes zero time and executes nothing.
 */
package webplugin;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/** this class groups an action's data and provides checking and execution of actions. */
class Action
{
	Element o_xml;
	Environment o_env;
	
	public Action(Element root, Environment env)
	{
		o_xml = root;
		o_env = env;
	}
	
	public boolean isValid()
	{
		if(o_xml == null) return true;
		Condition condition = makeCondition(o_xml.getChild("conditions"));
		if(condition != null)
			return condition.check();
		return true;
	}
	
	public int getTime()
	{
		if(o_xml == null) return 0;
		Element time = o_xml.getChild("time");
		if(time != null)
			return Integer.parseInt(time.getText());
		return 0;
	}
	
	public void execute()
	{
		if(o_xml == null) return;
		List children = o_xml.getChildren("data");
		Iterator it = children.iterator();
		while(it.hasNext())
		{
			Element e = (Element)it.next();
			Attribute key = e.getAttribute("key");
			Attribute value = e.getAttribute("value");
			// A data element without key or value ends the loop, so pairs already written stay and
			// later ones are skipped.
			if(key == null) { System.err.println("No key value for data."); return; }
			if(value == null) { System.err.println("No value for data."); return; }
			o_env.put(key.getValue(), value.getValue());
		}
	}
	
	//looks like a factory
	Condition makeCondition(Element root)
	{
		if(root == null) return null;
		if(root.getName().equals("conditions"))
			return makeCondition((Element)root.getChildren().get(0));
		if(root.getName().equals("and"))
			return new And(root);
		if(root.getName().equals("or"))
			return new Or(root);
		if(root.getName().equals("equal"))
			return new Equal(root);
		if(root.getName().equals("notequal"))
			return new NotEqual(root);
		System.err.println("error - unknown condition type: " + root.getName());
		return null;
	}
	
	
	abstract class Condition
	{
		protected Element o_root;
		
		Condition(Element root)
		{
			o_root = root;
		}
		
		abstract boolean check();
	}
	
	class Equal extends Condition
	{
		Equal(Element root)
		{
			super(root);
		}
		
		boolean check()
		{
			Attribute key = o_root.getAttribute("key");
			// A missing attribute makes the condition pass rather than fail.
			if(key == null) { System.err.println("No key specified in equal condition."); return true; }
			Attribute value = o_root.getAttribute("value");
			if(value == null) { System.err.println("No value specified in equal condition."); return true; }
			String envvalue = o_env.get(key.getValue());
			String lookfor = value.getValue();
			// An unset key never equals the wanted value.
			if(envvalue == null) return false;
			return envvalue.equals(lookfor);
		}
	}
	
	class NotEqual extends Condition
	{
		NotEqual(Element root)
		{
			super(root);
		}
		
		boolean check()
		{
			Attribute key = o_root.getAttribute("key");
			if(key == null) { System.err.println("No key specified in not-equal condition."); return true; }
			Attribute value = o_root.getAttribute("value");
			if(value == null) { System.err.println("No value specified in not-equal condition."); return true; }
			String envvalue = o_env.get(key.getValue());
			String lookfor = value.getValue();
			// An unset key counts as not equal, so the condition passes.
			if(envvalue == null) return true;
			return ! envvalue.equals(lookfor);
		}
	}
	
	class And extends Condition
	{
		And(Element root)
		{
			super(root);
		}
		
		boolean check()
		{
			// Every child is evaluated with no short-circuit, and unknown children are ignored, so
			// an empty and passes.
			boolean result = true;
			Iterator it = o_root.getChildren().iterator();
			while(it.hasNext())
			{
				Condition condition = makeCondition((Element)it.next());
				if(condition != null)
					result &= condition.check();
			}
			return result;
		}
	}
	
	class Or extends Condition
	{
		Or(Element root)
		{
			super(root);
		}
		
		boolean check()
		{
			// Starting from false, an or with no recognised children fails.
			boolean result = false;
			Iterator it = o_root.getChildren().iterator();
			while(it.hasNext())
			{
				Condition condition = makeCondition((Element)it.next());
				if(condition != null)
					result |= condition.check();
			}
			return result;
		}
	}

}
