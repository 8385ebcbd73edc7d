package example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.telvitia.digitaldelivery.MainActivity;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.KeyStoreStandIn;
import standin.StandInServer;

/**
 * The start: launches MainActivity in Robolectric, the host, with the stand-ins of stubs/ in
 * place, and prints the texts of its first screen in order. Run it with
 * mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void show() throws Exception {
        KeyStoreStandIn.install();
        StandInServer server = StandInServer.start(Paths.get("stubs/mydata.txt"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            print(activity.getWindow().getDecorView());
        } finally { server.stop(); }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
