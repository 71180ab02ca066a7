package com.Zallezo.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.R;

/**
 * Asks how a new zallezo is made: from a pin on the map or from a building's code. The choice
 * comes back as RESULT_OK with the int extra DECISION; back gives RESULT_CANCELED.
 */
public class ZPCreateZallezoDecisionActivity extends Activity implements View.OnClickListener {

    public static final String DECISION = "com.zallezo.decision";

    /**
     * DECISION values: 0 pick on the map, 1 building zallezo.
     */
    public static final int DECISION_MAP_PIN = 0;
    public static final int DECISION_BUILDING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_activity_create_decision);
        ZPTypeface.apply(ZPTypeface.DEFAULT, findViewById(android.R.id.content));

        findViewById(R.id.decision_map_pin).setOnClickListener(this);
        findViewById(R.id.decision_building).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent result = new Intent();
        result.putExtra(DECISION, view.getId() == R.id.decision_building ? DECISION_BUILDING : DECISION_MAP_PIN);
        setResult(RESULT_OK, result);
        finish();
    }
}
