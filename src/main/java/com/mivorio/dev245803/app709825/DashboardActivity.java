package com.mivorio.dev245803.app709825;

/**
 * A home screen: the root of the app's screens, so it has no parent to go Up to and is no detail screen.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
