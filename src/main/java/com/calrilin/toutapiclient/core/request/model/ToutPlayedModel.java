/*
 * Represents the tout_played analytics event; the payload holds only the common base fields, since
 * putParams is empty.
 */
package com.calrilin.toutapiclient.core.request.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ToutPlayedModel extends AnalyticsModel {

    public ToutPlayedModel() {
        super(Trigger.TOUT_PLAYED);
    }

    @Override
    protected void putParams(JSONObject json) throws JSONException {
    }
}
