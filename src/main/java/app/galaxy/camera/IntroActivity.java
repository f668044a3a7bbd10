package app.galaxy.camera;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.storage.PrefStore;

/**
 * Shows the intro pages one after another; the last one's Next ends the first launch and
 * returns to the settings screen.
 */
public class IntroActivity extends FragmentActivity implements IntroFragment.InteractionListener {
    private static final int[] PAGES = {R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3};
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.nextButton).setOnClickListener(view -> next());
        showPage();
    }

    private void showPage() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.introPage, IntroFragment.newInstance(PAGES[page]))
                .commit();
    }

    private void next() {
        if (++page < PAGES.length) {
            showPage();
        } else {
            PrefStore.getInstance(this).setFirstLaunchDone();
            finish();
        }
    }
}
