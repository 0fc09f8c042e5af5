package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.List;

/**
 * Returns to Lua an array of the names of the cloud saves. The array is empty before a platform
 * is chosen, or while it is not signed in.
 */
class LuaLoader$CloudsaveGetSaveList implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$CloudsaveGetSaveList(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "cloudsaveGetSaveList";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		luaState.newTable();
		if( loader.mCloudSaves != null )
		{
			List<String> names = loader.mCloudSaves.getSaveList();
			for( int i = 0; i < names.size(); i++ )
			{
				// Lua arrays start at 1.
				luaState.pushString(names.get(i));
				luaState.rawSet(-2, i + 1);
			}
		}
		return 1;
	}
	
}
