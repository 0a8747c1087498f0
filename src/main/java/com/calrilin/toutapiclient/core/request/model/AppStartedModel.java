/*
 * Represents the app_started analytics event, which sends only the common base fields because
 * putParams adds nothing.
 */
package com.calrilin.toutapiclient.core.request.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStartedModel extends AnalyticsModel {

    public AppStartedModel() {
        super(Trigger.APP_STARTED);
    }

    @Override
    protected void putParams(JSONObject json) throws JSONException {

    }
}
