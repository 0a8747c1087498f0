/*
 * onCreateView inflates the tout list row to serve as a whole card, hides it, and submits a GET
 * for the id from the arguments. The success callback parses the reply into a Tout, binds it to
 * the card and shows the card. A reply that cannot be parsed takes the failure path, which shows a
 * toast.
 */
package com.calrilin.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.app.activity.ToutDetailActivity;
import com.calrilin.app.widget.ToutView;
import com.calrilin.provider.model.Tout;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.ToutResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Fetches the tout named by the "_tout_id" argument and shows it in a tout card, which stays
 * hidden until the tout has arrived.
 */
public class ToutDetailFragment extends Fragment implements IToutBaseRequestCallback {

    /**
     * Root of list_item_tout, which must be a ToutView for the cast below to succeed.
     */
    private ToutView mToutView = null;
    private ToutBaseRequest mGetToutRequest = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mToutView = (ToutView) inflater.inflate(R.layout.list_item_tout, container, false);
        // INVISIBLE keeps the card's space in the layout, unlike GONE.
        mToutView.setVisibility(View.INVISIBLE);

        // Needs an arguments bundle from whoever creates this fragment; getArguments would be null
        // otherwise.
        final String toutId = getArguments().getString(ToutDetailActivity.KEY_TOUT_ID);
        // A new request is sent each time the view is created, so a re-created view fetches the
        // tout again.
        mGetToutRequest = ToutBaseRequestFactory.getInstance().createGetToutRequest(this, toutId);
        mGetToutRequest.submit();

        return mToutView;
    }

    @Override
    public void onRequestSuccess(ToutBaseRequest toutBaseRequest) {
        // Replies to other requests, and replies that arrive once the fragment is detached, are
        // dropped.
        if (toutBaseRequest == mGetToutRequest && isAdded()) {
            try {
                final ToutResponse response = new ToutResponse((JSONResponse) toutBaseRequest.getResult());
                mToutView.showModel(new Tout().inflateFromJson(response.getTout()));
                mToutView.setVisibility(View.VISIBLE);
            } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
                onRequestFailed(toutBaseRequest);
            }
        }
    }

    @Override
    public void onRequestFailed(ToutBaseRequest toutBaseRequest) {
        if (toutBaseRequest == mGetToutRequest && isAdded()) {
            Toast.makeText(getActivity(), R.string.cannot_connect_to_tout, Toast.LENGTH_SHORT).show();
        }
    }
}
