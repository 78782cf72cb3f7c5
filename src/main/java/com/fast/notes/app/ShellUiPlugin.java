/*
 * Colors the areas behind the status and navigation bars with colors sent from the web layer.
 * setSystemBarsBackground validates the colors, then on the UI thread stores them in topColor and
 * bottomColor, lazily adds two plain views to the top and bottom of the window's content frame,
 * paints them and, below SDK 35, also sets the window's bar colors. Strip heights follow the
 * system-bar and cutout insets through a listener installed once, with system dimension resources
 * as a fallback before insets arrive. isPushAvailable separately reports whether a FirebaseApp
 * exists, found by reflection.
 */
package com.fast.notes.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * ShellUi — управление цветом зон системных баров. Нативные полосы сверху/снизу
 * закрашиваются цветами, которые передаёт веб-слой; высота полос подгоняется
 * под реальные системные отступы.
 */
@CapacitorPlugin(name = "ShellUi")
public class ShellUiPlugin extends Plugin {

  // Плоские View, вставленные в контент-вью окна.
  private View topStrip;
  /**
   * Created together with topStrip, so a null check on topStrip stands for both.
   */
  private View bottomStrip;
  /**
   * The last applied colors persist between calls, so a call giving only top keeps the earlier
   * bottom.
   */
  private int topColor = Color.TRANSPARENT;
  private int bottomColor = Color.TRANSPARENT;

  @PluginMethod
  public void setSystemBarsBackground(PluginCall call) {
    // color is the default for both sides: {color:"#112233", top:"#000000"} paints the top black
    // and the bottom #112233. Only when none of the three is given is the call rejected.
    String single = call.getString("color");
    String top = call.getString("top", single);
    String bottom = call.getString("bottom", single);
    if (top == null && bottom == null) {
      call.reject("top/bottom (или color) обязательны");
      return;
    }
    Integer topInt = parseColor(top);
    Integer bottomInt = parseColor(bottom);
    // Any string Color.parseColor accepts passes, including #AARRGGBB and names such as "red"; one
    // given string that fails rejects the whole call before anything changes.
    if ((top != null && topInt == null) || (bottom != null && bottomInt == null)) {
      call.reject("цвет должен парситься как #RRGGBB");
      return;
    }
    // View and window changes must run on the UI thread, and the call resolves only after they are
    // applied.
    getActivity().runOnUiThread(() -> {
      if (topInt != null) topColor = topInt;
      if (bottomInt != null) bottomColor = bottomInt;
      applyStrips();
      applyWindowBarColors();
      call.resolve();
    });
  }

  /** Лениво создаёт два обычных View и вставляет их в контент-вью окна — сверху и снизу. */
  private void applyStrips() {
    // android.R.id.content is a FrameLayout, which is why FrameLayout.LayoutParams with a gravity
    // is used below.
    ViewGroup content = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    if (content == null) return;

    if (topStrip == null) {
      topStrip = new View(getContext());
      bottomStrip = new View(getContext());
      // Indexes 0 and 1 put both strips before the existing children, so FrameLayout draws them
      // underneath the content.
      content.addView(topStrip, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
      content.addView(bottomStrip, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));

      // Высоту берём из системных отступов — поворот/скрытие панелей посчитаются заново.
      ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
        resizeStrips(insets);
        // Returning the insets unconsumed lets the content's children still receive them.
        return insets;
      });
    }

    topStrip.setBackgroundColor(topColor);
    bottomStrip.setBackgroundColor(bottomColor);

    // Root insets are null until the view has been attached and had insets dispatched.
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(content);
    if (insets != null) {
      resizeStrips(insets);
    } else {
      // Insets ещё не пришли — берём высоты из системных ресурсов
      // status_bar_height/navigation_bar_height и запрашиваем insets.
      resizeStripsFromResources();
      // Requesting insets makes the listener above correct the resource-based heights once real
      // values arrive.
      ViewCompat.requestApplyInsets(content);
    }
  }

  private void resizeStripsFromResources() {
    if (topStrip == null) return;
    setStripHeight(topStrip, systemDimen("status_bar_height"));
    setStripHeight(bottomStrip, systemDimen("navigation_bar_height"));
  }

  private int systemDimen(String name) {
    int id = getContext().getResources().getIdentifier(name, "dimen", "android");
    // getIdentifier returns 0 for an unknown name, and the height then falls back to 0.
    return id > 0 ? getContext().getResources().getDimensionPixelSize(id) : 0;
  }

  private static void setStripHeight(View strip, int height) {
    ViewGroup.LayoutParams lp = strip.getLayoutParams();
    // Skipping equal heights avoids a needless layout request.
    if (lp.height == height) return;
    lp.height = height;
    strip.setLayoutParams(lp);
  }

  /**
   * Дополнительно красим системные бары через window; на SDK 35 и выше
   * этот шаг пропускается.
   */
  @SuppressWarnings("deprecation")
  private void applyWindowBarColors() {
    // From Android 15 apps are drawn edge to edge and these window setters have no effect, so the
    // strips are the only coloring there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    Window win = getActivity().getWindow();
    win.setStatusBarColor(topColor);
    win.setNavigationBarColor(bottomColor);
  }

  /** Подгоняет высоту зон под реальные системные отступы. */
  private void resizeStrips(WindowInsetsCompat insets) {
    if (insets == null || topStrip == null) return;
    // The combined type gives, on each side, the larger of bar and cutout, so a notch taller than
    // the status bar still gets covered.
    Insets bars = insets.getInsets(
      WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
    );
    setStripHeight(topStrip, bars.top);
    setStripHeight(bottomStrip, bars.bottom);
  }

  private static Integer parseColor(String value) {
    if (value == null) return null;
    try {
      return Color.parseColor(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Готов ли на устройстве нативный push: проверяет через рефлексию, что в
   * процессе есть инициализированный {@code FirebaseApp}.
   */
  @PluginMethod
  public void isPushAvailable(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("available", firebaseInitialized(getContext()));
    call.resolve(ret);
  }

  /**
   * getApps(Context) is static, hence invoke(null); any Throwable, including a missing class,
   * yields false.
   */
  private static boolean firebaseInitialized(Context ctx) {
    try {
      Class<?> firebaseApp = Class.forName("com.google.firebase.FirebaseApp");
      Object apps = firebaseApp.getMethod("getApps", Context.class).invoke(null, ctx);
      return apps instanceof List && !((List<?>) apps).isEmpty();
    } catch (Throwable t) {
      return false;
    }
  }
}
