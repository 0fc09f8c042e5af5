/*
 * Builds the Lua library and keeps the native state its functions share. invoke registers the
 * wrapper functions, each constructed with this loader, under the name given as argument 1, then
 * sets up the AWS client manager and creates the eggverse client that the eggverse wrappers call
 * later. The wrappers reach mSession, mCloudSaves, eggverse and fEggverseListener through
 * package-private fields. Runtime callbacks disconnect the session on suspend and reconnect it on
 * resume only if it had been connected. On exit they disconnect it, release both listener
 * references and clear the AWS client manager. The constructor registers the instance for these
 * callbacks.
 */
package plugin.library;

import android.content.Context;
import android.util.Log;

import com.amazonaws.utils.AWSWrapper;
import com.amazonaws.utils.AmazonClientManager;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.brarilio.aws.EggverseClient;
import com.brarilio.cloudsaves.CloudSaves;
import com.brarilio.cloudsaves.Session;

import java.io.File;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"
public class LuaLoader implements CoronaRuntimeListener, JavaFunction {
	/**
	 * init takes a reference to argument 1 only when it is a listener for this event name.
	 */
	private static final String EVENT_NAME = "pluginlibraryevent";
	 
	static final String EGGVERSE_EVENT_NAME = "eggverseEvent";
	
	/**
	 * Holds what disconnect returned at the last suspend; onResumed reconnects only when it is
	 * true. Starting false means a resume with no earlier suspend does not connect.
	 */
	private boolean mWasConnected = false;
	
	private static final String TAG = "plugin.library";

	/**
	 * -1 marks that no listener reference is held; init replaces it and onExiting resets it.
	 */
	private int fListener = -1;
	
	/**
	 * Package-visible so code outside this class can store a reference here; onExiting releases it
	 * and sets it back to -1.
	 */
	int fEggverseListener = -1;
	
	/** CloudSaves handle to abstract platform-specific differences */ 
	CloudSaves mCloudSaves;
	
	/** CloudSaves session to help with login */
	Session mSession;
	
	/** The eggverse connector **/
	EggverseClient eggverse;
	
	/**
	 * Walks the tree depth-first and logs only regular files, not directories. listFiles returns
	 * null for a path that is not a readable directory, so such a path, or no directory at all
	 * (external storage that is not mounted), logs nothing.
	 */
	private void dumpDirectoryContents(File directory) {
	    File[] contents = directory == null ? null : directory.listFiles();
	    if (contents != null) {
	      for (File file : contents) {
	        if (file.isDirectory()) {
	        	dumpDirectoryContents(file);
	        } else { 	
	        	Log.e("Corona", "File found: " + file.getPath());
	        }
	      }
	    }
	}
	
	/**
	 * Only logs each app directory path and the regular files beneath it; nothing is copied and no
	 * value is returned to Lua.
	 */
	public int copyToExternalStorage(LuaState luaState)
	{
		Log.e("Corona", "copyToExternalStorage() called on Android device");
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();	
		
		File filesDirectory = activity.getFilesDir();
		Log.e("Corona", "getFilesDir() returned " + filesDirectory.getPath() );
		dumpDirectoryContents(filesDirectory);

		filesDirectory = activity.getCacheDir();
		Log.e("Corona", "getCacheDir() returned " + filesDirectory.getPath() );
		dumpDirectoryContents(filesDirectory);

		// getExternalCacheDir can return null when external storage is unavailable, so the File is
		// concatenated directly instead of calling getPath, and dumpDirectoryContents accepts
		// null.
		filesDirectory = activity.getExternalCacheDir();
		Log.e("Corona", "getExternalCacheDir() returned " + filesDirectory );
		dumpDirectoryContents(filesDirectory);

		filesDirectory = activity.getExternalFilesDir(null);
		Log.e("Corona", "getExternalFilesDir() returned " + filesDirectory );
		dumpDirectoryContents(filesDirectory);

		// getDir creates the directory if it does not yet exist, so this call can leave a new
		// empty directory behind.
		filesDirectory = activity.getDir("app_data", Context.MODE_PRIVATE);
		Log.e("Corona", "getDir(app_data PRIVATE) returned " + filesDirectory.getPath() );
		dumpDirectoryContents(filesDirectory);

		filesDirectory = activity.getDir("app_data", Context.MODE_WORLD_READABLE);
		Log.e("Corona", "getDir(app_data WORLD_READABLE) returned " + filesDirectory.getPath() );
		dumpDirectoryContents(filesDirectory);

		filesDirectory = activity.getDir("_data", Context.MODE_PRIVATE);
		Log.e("Corona", "getDir(_data) returned " + filesDirectory.getPath() );
		dumpDirectoryContents(filesDirectory);

		filesDirectory = activity.getDir("data", Context.MODE_PRIVATE);
		Log.e("Corona", "getDir(data) returned " + filesDirectory.getPath() );
		dumpDirectoryContents(filesDirectory);
				
		return 0;
	}
	
	/**
	 * Only logs the call and pushes no results.
	 */
	public int getOpenFileHandles(LuaState luaState)
	{
		Log.e("Corona", "getOpenFileHandles() called on Android device");
		
		return 0;
	}
	
	// [Lua] local pluginlibrary = require "plugin.library"
	// pluginlibrary.init( listener )
	public int init(LuaState L) {
		// A reference is taken only when argument 1 is a listener for EVENT_NAME, and the one to
		// an earlier listener is released; otherwise fListener keeps its earlier value.
		if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
			CoronaLua.deleteRef(L, fListener);
			fListener = CoronaLua.newRef(L, 1);
		}

		return 0;
	}
	 
	@Override
	public int invoke(LuaState L) {
		
		// The name each wrapper returns from getName becomes its key in the library table.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new LuaLoader$InitWrapper(this),
			new LuaLoader$GetOpenFileHandlesWrapper(this),
			new LuaLoader$CopyToExternalStorageWrapper(this),
			new LuaLoader$EggverseSetCallbackWrapper(this),
			new LuaLoader$EggverseSetClientVersionWrapper(this),
			new LuaLoader$EggverseSetUsingEmbeddedCredentialsWrapper(this),
			new LuaLoader$EggverseSetUsingStagingServerWrapper(this),
			new LuaLoader$EggverseRegisterWrapper(this),
			new LuaLoader$EggverseConfigureWrapper(this),
			new LuaLoader$EggverseShareWrapper(this),
			new LuaLoader$EggverseVisitWrapper(this),
			new LuaLoader$EggverseFindUserWrapper(this),
			new LuaLoader$EggverseGetTopListsWrapper(this),
			new LuaLoader$EggverseGetTopUserWrapper(this),
			new LuaLoader$EggverseGetTopEggWrapper(this),
			new LuaLoader$EggverseGetRandomEggWrapper(this),
			new LuaLoader$EggverseHeartEggWrapper(this),
			new LuaLoader$EggverseInviteWrapper(this),
			new LuaLoader$EggverseUpdateGuestListWrapper(this),
			new LuaLoader$EggverseTrickOrTreatWrapper(this),
			new LuaLoader$EggverseSendEventWrapper(this),
			new LuaLoader$EggverseQueryEventsWrapper(this),
			new LuaLoader$EggverseRemoveEventsWrapper(this),
			new LuaLoader$EggverseCountEventsWrapper(this),
			new LuaLoader$EggverseRedeemCodeWrapper(this),
			new LuaLoader$EggverseUploadCodeWrapper(this),
			new LuaLoader$EggverseCheckWebstoreWrapper(this),
			new LuaLoader$EggverseCheckEggLaunchWrapper(this),
			new LuaLoader$EggverseGetLastResultDataWrapper(this),
			new LuaLoader$CloudsaveSetPlatform(this),
			new LuaLoader$CloudsaveDownloadData(this),
			new LuaLoader$CloudsaveGetSaveList(this),
			new LuaLoader$CloudsaveGetStatus(this),
			new LuaLoader$CloudsaveSignIn(this),
			new LuaLoader$CloudsaveSignOut(this),
			new LuaLoader$CloudsaveUploadData(this),
			new LuaLoader$UnlockAchievement(this),
			new LuaLoader$CheckRemainingDiskSpace(this)
		};
		
		// Argument 1 is the module name passed by require; register builds the library table from
		// the functions and leaves it on the stack.
		String libName = L.toString( 1 ); 
		L.register(libName, luaFunctions);

		// set up the AWS client manager
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// The manager reads from this app-private preferences file; it is set on the AWSWrapper
		// singleton so other code reaches it without a reference to this loader.
		AmazonClientManager client = new AmazonClientManager(activity.getSharedPreferences("com.brarilio.eggbaby.EggBaby", Context.MODE_PRIVATE));
		AWSWrapper.getInstance().setClientManager(client);
		
		// Created here rather than in the constructor, so eggverse wrappers see it only once the
		// library has been loaded.
		eggverse = new EggverseClient();
		
		// One result: the library table that register left on the stack.
		return 1;
	}
	
	// onLoaded() is called when the Corona runtime has been loaded and initialized.
	@Override
	public void onLoaded(CoronaRuntime runtime) {}
	@Override
	public void onStarted(CoronaRuntime runtime) {	}
	@Override
	public void onSuspended(CoronaRuntime runtime) {
		// With no platform chosen yet, mSession is null and suspend and resume do nothing.
		if( mSession!=null )
		{
			mWasConnected = mSession.disconnect();
		}
	}
	@Override
	public void onResumed(CoronaRuntime runtime) {
		if( mSession!=null ) 
		{ 
			if( mWasConnected )
			{
				mSession.connect();
			}
		}
	}
	@Override
	public void onExiting(CoronaRuntime runtime) {

		// The disconnect result is ignored because no resume follows.
		if( mSession!=null ) 
		{ 
			mSession.disconnect();
		}
		
		// Resetting to -1 after each release keeps a later call from releasing the same reference
		// again.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = -1;
		
		CoronaLua.deleteRef( runtime.getLuaState(), fEggverseListener );
		fEggverseListener = -1;
		
		// Drops the manager set in invoke so the singleton no longer holds it after exit.
		AWSWrapper.getInstance().setClientManager(null);
	}
	
	/**
	 * Registering here lets the suspend, resume and exit callbacks reach this instance.
	 */
	public LuaLoader()
	{
		// Add this class as a Corona runtime listener
		CoronaEnvironment.addRuntimeListener(this);
	}

}
