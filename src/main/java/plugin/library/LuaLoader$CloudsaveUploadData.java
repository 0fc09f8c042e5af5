package plugin.library;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.brarilio.utils.LuaConverters;

import java.util.Map;

/**
 * Save a string to the cloud under a name. Options: { name = "...", data = "..." }.
 * Does nothing before a platform is chosen, or while it is not signed in.
 */
class LuaLoader$CloudsaveUploadData implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$CloudsaveUploadData(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "cloudsaveUploadData";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		if( loader.mCloudSaves == null || !luaState.isTable(-1) )
		{
			return 0;
		}
		
		Map<String, Object> dictionary = LuaConverters.convertLuaTableToMap(luaState);
		AttributeValue name = (AttributeValue) dictionary.get("name");
		AttributeValue data = (AttributeValue) dictionary.get("data");
		
		// A missing or non-string name or data saves nothing.
		if( name == null || name.getS() == null || data == null || data.getS() == null )
		{
			return 0;
		}
		
		loader.mCloudSaves.uploadData(name.getS(), data.getS());
		return 0;
	}
	
}
