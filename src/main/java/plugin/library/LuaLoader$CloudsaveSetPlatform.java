package plugin.library;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.brarilio.cloudsaves.AmazonGameCircleSession;
import com.brarilio.cloudsaves.AmazonWhispersync;
import com.brarilio.cloudsaves.GooglePlaySavedGames;
import com.brarilio.cloudsaves.GooglePlaySession;
import com.brarilio.utils.LuaConverters;

import java.util.Map;

/**
 * Choose which platform to use for cloud saves.
 * Supported platforms: Amazon Whispersync, Google Play
 */
class LuaLoader$CloudsaveSetPlatform implements NamedJavaFunction 
{
	final LuaLoader loader;

	LuaLoader$CloudsaveSetPlatform(LuaLoader loader) 
	{
		this.loader = loader;
	}
	
	@Override
	public String getName() 
	{
		return "cloudsaveSetPlatform";
	}
	
	@Override
	public int invoke(LuaState luaState) 
	{
		Map dictionary = null;
		// Options come from the table on top of the stack. Values are converted to DynamoDB
		// AttributeValue, so the platform string is read with getS().
		if( luaState.isTable(-1) )
		{
			dictionary = LuaConverters.convertLuaTableToMap(luaState);
		}
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		AttributeValue platformValue = dictionary == null ? null : (AttributeValue) dictionary.get("platform");
		String platform = platformValue == null ? null : platformValue.getS();
		
		// Only "amazon" and "googleplay" are recognised; any other value, or none, leaves the
		// current session and cloud saves as they were. Each branch replaces both fields together,
		// so they always belong to the same platform.
		if( "amazon".equals(platform) )
		{
			AmazonGameCircleSession session = new AmazonGameCircleSession(activity);
			AmazonWhispersync cloudSaves = new AmazonWhispersync(session);
			loader.mSession = session;
			loader.mCloudSaves = cloudSaves;
			
		}else if( "googleplay".equals(platform)  )
		{
			GooglePlaySession session = new GooglePlaySession(activity);
			GooglePlaySavedGames cloudSaves = new GooglePlaySavedGames(session);
			loader.mSession = session;
			loader.mCloudSaves = cloudSaves;
		}
		
		return 0;
	}
	
}
