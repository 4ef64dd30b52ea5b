/*
 * Abstract activity base whose subclasses must handle list item clicks.
 */
package com.mivorio.dev245803.app709825;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener{

}
