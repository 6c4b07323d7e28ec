package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.api.APIHandler;

/**
 * Listed among the admin API's handlers; holds no call yet.
 */
public class EmailSettingsHandler extends APIHandler {
}
