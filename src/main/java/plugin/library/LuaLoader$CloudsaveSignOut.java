package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Sign out of the platform chosen with cloudsaveSetPlatform. Does nothing before one is chosen.
 */
class LuaLoader$CloudsaveSignOut implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$CloudsaveSignOut(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "cloudsaveSignOut";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		if( loader.mSession != null )
		{
			loader.mSession.disconnect();
		}
		return 0;
	}
	
}
