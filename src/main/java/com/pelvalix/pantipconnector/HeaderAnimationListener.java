package com.pelvalix.pantipconnector;

/**
 * Moves the trend screen's toolbar to each animated value; the list stays where it is.
 */
class HeaderAnimationListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final PantipTrend trend;

    HeaderAnimationListener(PantipTrend trend) {
        this.trend = trend;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        com.nineoldandroids.view.ViewHelper.setTranslationY(trend.toolbar, (Float) animation.getAnimatedValue());
    }
}
