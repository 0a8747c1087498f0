/*
 * Lets the user pick IAB categories fetched from the API and returns the chosen ids to the caller.
 * onCreate submits the category request, shows a spinner and attaches an adapter built with the
 * still-null list plus any ids passed in under Categories. When the response arrives,
 * handleResponse parses it into Category objects, hands them to the adapter and hides the spinner.
 * The save action view returns the adapter's selected ids with RESULT_OK, while back and up
 * navigation return RESULT_CANCELED.
 */
package com.calrilin.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.calrilin.R;
import com.calrilin.app.adapter.IABCategoryAdapter;
import com.calrilin.app.model.Category;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.activity.DetailViewBaseActivity;
import com.calrilin.core.util.Logger;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySelectionActivity extends DetailViewBaseActivity implements IToutBaseRequestCallback, View.OnClickListener {

    /**
     * JSON keys for the response array and each element's wrapped category; CATEGORIES is the
     * extra key for ids in both directions.
     */
    private final String IAB_CATEGORIES = "iab_categories";
    private final String IAB_CATEGORY = "iab_category";
    private final String CATEGORIES = "Categories";
    private ProgressBar loadingProgressBar;
    private IABCategoryAdapter recyclerAdapter;
    private ArrayList<Category> iabCategories;
    private ArrayList<String> selectedCategories = null;
    private RecyclerView recyclerCategorySelection;
    private View saveActionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The action bar feature is requested before super.onCreate and setContentView, since
        // window features cannot be requested once content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_selection);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Ids passed in by the caller, or null when none were sent; the adapter receives them as
        // the initial selection.
        selectedCategories = getIntent().getStringArrayListExtra(CATEGORIES);
        ToutBaseRequest baseRequest = ToutBaseRequestFactory.getInstance().getIABCategories(this);
        baseRequest.submit();
        loadingProgressBar = (ProgressBar) findViewById(R.id.ic_category_loader);
        loadingProgressBar.setVisibility(View.VISIBLE);
        recyclerCategorySelection = (RecyclerView) findViewById(R.id.recycler_category_selection);
        recyclerCategorySelection.setLayoutManager(new LinearLayoutManager(this));
        // iabCategories is still null here; the list is filled and given to the adapter only in
        // handleResponse.
        recyclerAdapter = new IABCategoryAdapter(iabCategories, selectedCategories);
        recyclerCategorySelection.setAdapter(recyclerAdapter);

        // Logs an add_categories event with the current user id as a custom attribute.
        Answers.getInstance().logCustom(new CustomEvent("add_categories")
                .putCustomAttribute("username", SessionManager.getInstance().getUserId()));
    }


    @Override
    public void onActivityRunning() {

    }

    @Override
    public void onActivityPausing() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    protected boolean onUpNavigationClick() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem saveMenuItem = menu.findItem(R.id.category_save);
        if (saveMenuItem != null) {
            saveActionView = saveMenuItem.getActionView();
            saveActionView.setOnClickListener(this);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestSuccess(ToutBaseRequest request) {
        JSONResponse response = (JSONResponse) request.getResult();
        handleResponse(response);
    }

    @Override
    public void onRequestFailed(ToutBaseRequest request) {
        // A failed request is only logged, so the spinner stays visible and the list stays empty.
        Logger.v("Testing", "It failed " + request.getStatusCode());
    }

    private void handleResponse(JSONResponse response) {
        if (response != null) {
            // Parsed categories are appended, so each response handled adds its entries to those
            // already held.
            if (iabCategories == null) {
                iabCategories = new ArrayList<Category>();
            }
            try {
                JSONArray array = new JSONArray(response.getValue(IAB_CATEGORIES));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // Each array element wraps its category object under iab_category.
                    Category iabCategory = new Category((JSONObject) jsonObject.get(IAB_CATEGORY));
                    iabCategories.add(iabCategory);
                }
                recyclerAdapter.setData(iabCategories);
                loadingProgressBar.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.category_save) {
            ArrayList<String> categories = recyclerAdapter.getSelectedIds();
            Intent resultIntent = new Intent();
            // With a null selection the result is RESULT_CANCELED and no ids are returned.
            if (categories != null) {
                resultIntent.putStringArrayListExtra(CATEGORIES, recyclerAdapter.getSelectedIds());
                setResult(RESULT_OK, resultIntent);
                finishCategoryActivity();
            } else {
                setResult(RESULT_CANCELED);
            }
            finishCategoryActivity();
        }

    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_CANCELED, discarding any selection made on screen.
        setResult(RESULT_CANCELED);
        finishCategoryActivity();
    }

    private void finishCategoryActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }
}
