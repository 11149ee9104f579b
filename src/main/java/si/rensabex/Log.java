/*
 * Wraps android.util.Log so that each instance can be switched off, and tags every message with a
 * static package name followed by the class's full name.
 */
package si.rensabex;

public class Log
{
	private boolean m_enabled = true;
	private String m_tag;

	private static String package_name = "si_missing_package_name";

	public Log(Class _class)
	{
		initialise(_class, true);
	}

	public Log(Class _class, boolean _enabled)
	{
		initialise(_class, _enabled);
	}

	public static void set_package_name(String _package_name)
	{
		package_name = _package_name;
	}

	public void d(String _message)
	{
		if(m_enabled)
		{
			android.util.Log.d(m_tag, _message);
		}
	}

	public void e(String _message)
	{
		if(m_enabled)
		{
			android.util.Log.e(m_tag, _message);
		}
	}

	public void i(String _message)
	{
		if(m_enabled)
		{
			android.util.Log.i(m_tag, _message);
		}
	}

	public void w(String _message)
	{
		if(m_enabled)
		{
			android.util.Log.w(m_tag, _message);
		}
	}

	private void initialise(Class _class, boolean _enabled)
	{
		m_enabled = _enabled;
		// The tag is fixed here, so set_package_name only affects Log objects created after it is
		// called; with package name pkg and class si.rensabex.Log, the tag is pkg/si.rensabex.Log.
		m_tag = package_name + "/" + _class.getName();
	}

}
