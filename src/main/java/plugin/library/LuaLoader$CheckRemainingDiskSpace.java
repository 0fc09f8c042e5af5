package plugin.library;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Returns the bytes still free for the app on the storage that holds its files.
 */
class LuaLoader$CheckRemainingDiskSpace implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$CheckRemainingDiskSpace(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "checkRemainingDiskSpace";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		luaState.pushNumber(CoronaEnvironment.getCoronaActivity().getFilesDir().getUsableSpace());
		return 1;
	}
	
}
