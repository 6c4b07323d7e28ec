package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.version.ProductVersionInfo;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionHandler extends APIHandler
{
	private final ProductVersionInfo info;

	@Inject
	public VersionHandler( ProductVersionInfo info )
	{
		this.info = info;
	}

	/**
	 * Callable without authentication. "version" is the fixed API version from getVersionJSON,
	 * e.g. 2.1.2 build 2072, while "displayNumber" comes from the product info.
	 */
	@APICall ( method = "Version.getProductDetails", authRequired = false )
	public JSONObject getProductDetails() throws JSONException
	{
		return new JSONObject()
		.put( "product", new JSONObject()
		.put( "productName",   info.getProductName() )
		.put( "version",       getVersionJSON()                   )
		.put( "releaseType",   info.getBuildType()                )
		.put( "displayNumber", info.getVersion( false ) ) );
	}

	/**
	 * Also callable without authentication. Clients compare currentVersion against
	 * latestCompatibleVersion.
	 */
	@APICall ( method = "Version.getApiVersion", authRequired = false )
	public JSONObject getApiVersion() throws JSONException
	{
		return new JSONObject()
		.put( "currentVersion",          getVersionJSON()                )
		.put( "latestCompatibleVersion", getLatestCompatibleVersionJSON() );
	}

	/**
	 * Hard-coded as 2.1.2 build 2072. Change it together with getLatestCompatibleVersionJSON.
	 */
	private JSONObject getVersionJSON() throws JSONException
	{
		return new JSONObject()
		.put( "major",    2    )
		.put( "minor",    1    )
		.put( "revision", 2    )
		.put( "build",    2072 );
	}

	/**
	 * Hard-coded as 2.1.0 build 1565, below the current 2.1.2 build 2072.
	 */
	private JSONObject getLatestCompatibleVersionJSON() throws JSONException
	{
		return new JSONObject()
		.put( "major",    2    )
		.put( "minor",    1    )
		.put( "revision", 0    )
		.put( "build",    1565 );
	}
}
