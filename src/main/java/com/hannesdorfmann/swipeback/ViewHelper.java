/*
 * Helpers that give the swipe-back code a view's edges and layout direction. Each edge getter
 * works the same way: it takes the laid-out position and, when translations are in use, adds the
 * matching translation and truncates the float sum to int. For example, left 10 with translationX
 * 5.7 gives 15, and with -5.7 gives 4.
 */
package com.hannesdorfmann.swipeback;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

// View edges, shifted by the view's translation when SwipeBack.USE_TRANSLATIONS is set
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
final class ViewHelper {

  public static int getLeft(View view) {
    if (SwipeBack.USE_TRANSLATIONS) {
      // The cast truncates toward zero, so sub-pixel translation is dropped rather than rounded.
      return (int) (view.getLeft() + view.getTranslationX());
    } else {
      return view.getLeft();
    }
  }

  public static int getTop(View view) {
    if (SwipeBack.USE_TRANSLATIONS) {
      return (int) (view.getTop() + view.getTranslationY());
    } else {
      return view.getTop();
    }
  }

  public static int getRight(View view) {
    if (SwipeBack.USE_TRANSLATIONS) {
      return (int) (view.getRight() + view.getTranslationX());
    } else {
      return view.getRight();
    }
  }

  public static int getBottom(View view) {
    if (SwipeBack.USE_TRANSLATIONS) {
      return (int) (view.getBottom() + view.getTranslationY());
    } else {
      return view.getBottom();
    }
  }

  @SuppressLint("InlinedApi")
  public static int getLayoutDirection(View view) {
    // Views get a layout direction only from API 17, so older devices are always treated as
    // left-to-right.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return view.getLayoutDirection();
    } else {
      return View.LAYOUT_DIRECTION_LTR;
    }
  }
}
