package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Returns to Lua whether the chosen platform is signed in; false before one is chosen.
 */
class LuaLoader$CloudsaveGetStatus implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$CloudsaveGetStatus(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "cloudsaveGetStatus";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		luaState.pushBoolean( loader.mSession != null && loader.mSession.isConnected() );
		return 1;
	}
	
}
