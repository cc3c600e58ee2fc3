/*
 * Moves the toolbar frame by frame during its hide/show animation. Each update shifts the toolbar
 * and the ads container by the animated value and shrinks root_view's height by the same amount,
 * so the content fills the space left.
 */
package com.pelvalix.pantipconnector;

/*** Animation update listener that moves the header and the ads container and shrinks the root view accordingly.
 */
class HotTopicAnimationUpdater implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final HotTopic topic;
    HotTopicAnimationUpdater(HotTopic topic){
        this.topic = topic;
    }
    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator toolbarAnimator) {
        // 0 means not yet measured, so the first frame caches root_view's full height.
        if(topic.rootViewFullHeight == 0){
            topic.rootViewFullHeight = topic.findViewById(R.id.root_view).getHeight();
        }
        float animFloatValue = (Float) toolbarAnimator.getAnimatedValue();
        com.nineoldandroids.view.ViewHelper.setTranslationY(topic.toolbar, animFloatValue);
        com.nineoldandroids.view.ViewHelper.setTranslationY(topic.findViewById(R.id.ads_container), animFloatValue); // Ads for Sponsor
        // E.g. full height 1000 and value 56.7 give 1000 - 56 = 944, since the int cast truncates;
        // requestLayout makes the new height take effect.
        topic.findViewById(R.id.root_view).getLayoutParams().height = topic.rootViewFullHeight - (int)animFloatValue;
        topic.findViewById(R.id.root_view).requestLayout();
    }
}
