/*
 * Opens a list screen from the main screen: each of the three buttons starts TradeActivity with
 * the list type found at the same index in the parallel type array.
 */
package com.kk.formula.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.kk.formula.R;

/** 主界面：按类型打开推荐应用列表 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * BUTTON_IDS and TRADE_TYPES are matched by index, so a button added to one array needs its
     * type at the same position in the other.
     */
    private static final int[] BUTTON_IDS = {R.id.button_trade_system, R.id.button_hanyu_cishu, R.id.button_shici_guji};
    private static final int[] TRADE_TYPES = {TradeActivity.TYPE_SYSTEM, TradeActivity.TYPE_HANYU, TradeActivity.TYPE_SHICI};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            if (view.getId() == BUTTON_IDS[i]) {
                Intent intent = new Intent(this, TradeActivity.class);
                intent.putExtra(TradeActivity.EXTRA_TYPE, TRADE_TYPES[i]);
                startActivity(intent);
            }
        }
    }
}
