package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Sign in to the platform chosen with cloudsaveSetPlatform. Does nothing before one is chosen.
 */
class LuaLoader$CloudsaveSignIn implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$CloudsaveSignIn(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "cloudsaveSignIn";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		if( loader.mSession != null )
		{
			loader.mSession.connect();
		}
		return 0;
	}
	
}
