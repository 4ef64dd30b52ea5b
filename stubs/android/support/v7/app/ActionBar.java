package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar (obfuscated members), handing on to the activity's
 * android.app.ActionBar.
 */
public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Called before the options are set; the framework bar needs nothing here. */
    public void a() {
    }

    /** Called after c(boolean); the framework bar needs nothing here. */
    public void b() {
    }

    /** Shows or hides the app icon beside the Up arrow. */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** Shows the Up arrow (the home item, android.R.id.home). */
    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Makes the home item clickable. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title from a string resource. */
    public void a(int titleRes) {
        actionBar.setTitle(titleRes);
    }
}
