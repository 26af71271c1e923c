/*
 * Stand-in for a phone: Robolectric, the app's host here, creates MainActivity as the launcher (or,
 * with -Dlink=..., a tapped link) would, with the stand-in API up, and prints what the screen then
 * holds. Run by the README's start command; surefire's default run leaves it out by its name.
 */
package shopapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.brivoto.albaye3.MainActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
  @Test
  public void launch() throws Exception {
    ShopApi.start();
    String link = System.getProperty("link", "");
    Intent start = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity app = Robolectric.buildActivity(MainActivity.class, start).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    System.out.println("== screen ==");
    print(app.getWindow().getDecorView(), "");
  }

  private static void print(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) return;
    String line = v.getClass().getSimpleName();
    if (v instanceof WebView) line += " " + shadowOf((WebView) v).getLastLoadedUrl();
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      if (t.getText().length() > 0) line += " \"" + t.getText() + "\"";
      if (t.getHint() != null) line += " (" + t.getHint() + ")";
    }
    if (!(v instanceof ViewGroup) || v instanceof WebView || line.length() > v.getClass().getSimpleName().length()) {
      System.out.println(indent + line);
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
    }
  }
}
