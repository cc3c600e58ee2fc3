package com.hannesdorfmann.swipeback;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

// View edges, shifted by the view's translation when SwipeBack.a is set
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
final class y {

  /**
   * The cast truncates toward zero: left 10 with translation 2.7 gives 12, and with -2.7 gives 7.
   */
  public static int c(View view) {
    if (SwipeBack.a) {
      return (int) (view.getLeft() + view.getTranslationX());
    } else {
      return view.getLeft();
    }
  }

  public static int e(View view) {
    if (SwipeBack.a) {
      return (int) (view.getTop() + view.getTranslationY());
    } else {
      return view.getTop();
    }
  }

  public static int d(View view) {
    if (SwipeBack.a) {
      return (int) (view.getRight() + view.getTranslationX());
    } else {
      return view.getRight();
    }
  }

  public static int a(View view) {
    if (SwipeBack.a) {
      return (int) (view.getBottom() + view.getTranslationY());
    } else {
      return view.getBottom();
    }
  }

  /**
   * Layout direction exists from API 17; older versions always report left-to-right.
   */
  @SuppressLint("InlinedApi")
  public static int b(View view) {
    if (Build.VERSION.SDK_INT >= 17) {
      return view.getLayoutDirection();
    } else {
      return View.LAYOUT_DIRECTION_LTR;
    }
  }
}
