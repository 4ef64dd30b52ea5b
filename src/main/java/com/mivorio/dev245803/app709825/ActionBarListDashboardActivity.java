package com.mivorio.dev245803.app709825;

import android.widget.AdapterView;

/**
 * Base for activities that use Dashboard
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener{

}
