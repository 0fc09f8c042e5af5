package plugin.library;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.brarilio.utils.LuaConverters;

import java.util.Map;

/**
 * Load the string saved in the cloud under a name. Options: { name = "..." }.
 * Returns nil to Lua when there is no such save, before a platform is chosen, or while it is not
 * signed in.
 */
class LuaLoader$CloudsaveDownloadData implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$CloudsaveDownloadData(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "cloudsaveDownloadData";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		String data = null;
		if( loader.mCloudSaves != null && luaState.isTable(-1) )
		{
			Map<String, Object> dictionary = LuaConverters.convertLuaTableToMap(luaState);
			AttributeValue name = (AttributeValue) dictionary.get("name");
			if( name != null && name.getS() != null )
			{
				data = loader.mCloudSaves.downloadData(name.getS());
			}
		}
		
		if( data == null )
		{
			luaState.pushNil();
		}else
		{
			luaState.pushString(data);
		}
		return 1;
	}
	
}
